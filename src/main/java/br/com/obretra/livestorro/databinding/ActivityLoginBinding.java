/*
 * Gives the login screen's inflated layout typed fields, so callers reach its views without
 * repeated id lookups. Both inflate overloads build the view tree from the activity_login resource
 * and pass its root to bind. bind looks up every required view under that root and hands them in a
 * fixed order to the private constructor. The constructor is reached only from bind, so an
 * instance exists only when every listed view was found; otherwise bind throws before one is made.
 */
package br.com.obretra.livestorro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.obretra.livestorro.R;

import com.google.android.material.button.MaterialButton;

/** ViewBinding para activity_login.xml */
public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Exposed only through getRoot, as the ViewBinding contract requires; bind casts the root it
     * receives to ConstraintLayout, so a layout whose root is another type fails there with
     * ClassCastException.
     */
    private final ConstraintLayout rootView;

    /**
     * Each public field is assigned once in the constructor and is never null, because bind
     * refuses to build the binding when any lookup comes back null.
     */
    public final MaterialButton btnDefaultSettings;
    public final TextView btnHelp;
    public final MaterialButton btnLoginGoogle;
    public final MaterialButton btnManualStream;
    public final MaterialButton btnOfflineStudio;

    public final View homeScrim;
    public final ImageView imgHomeBackground;
    public final ImageView imgLogo;
    public final ProgressBar progressBar;
    public final TextView tvError;

    public final TextView tvFooter;

    public final TextView tvSubtitle;
    private ActivityLoginBinding(ConstraintLayout rootView, MaterialButton btnDefaultSettings,
            TextView btnHelp, MaterialButton btnLoginGoogle,
            MaterialButton btnManualStream, MaterialButton btnOfflineStudio, View homeScrim,
            ImageView imgHomeBackground, ImageView imgLogo,
            ProgressBar progressBar, TextView tvError, TextView tvFooter, TextView tvSubtitle) {
        this.rootView = rootView;
        this.btnDefaultSettings = btnDefaultSettings;
        this.btnHelp = btnHelp;
        this.btnLoginGoogle = btnLoginGoogle;
        this.btnManualStream = btnManualStream;
        this.btnOfflineStudio = btnOfflineStudio;
        this.homeScrim = homeScrim;
        this.imgHomeBackground = imgHomeBackground;
        this.imgLogo = imgLogo;
        this.progressBar = progressBar;
        this.tvError = tvError;
        this.tvFooter = tvFooter;
        this.tvSubtitle = tvSubtitle;
    }

    @Override @NonNull public ConstraintLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no parent to build layout params from, so the root's
        // own layout attributes are not applied until some container adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        // attachToRoot is always false here: with true, LayoutInflater returns the parent instead
        // of the layout's own root, and bind needs that root. The parent, when given, still
        // supplies the root's layout params.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        // Attaching happens by hand after inflation, so parent must be non-null whenever attach is
        // true.
        if (attach) parent.addView(root);
        return bind(root);
    }



    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;

        // Each lookup stores its id before searching, so a break leaves id holding the first
        // absent view in this order. For example, if both tv_error and tv_footer are missing, the
        // error names tv_error.
        missingId: {
        id = R.id.btn_default_settings;
        // findChildViewById is generic, so this assignment also casts the found view; a view with
        // this id but a different class fails with ClassCastException instead of the missing-view
        // error.
        MaterialButton btnDefaultSettings = ViewBindings.findChildViewById(rootView, id);
        if (btnDefaultSettings == null) break missingId;
        id = R.id.btn_help;
        TextView btnHelp = ViewBindings.findChildViewById(rootView, id);
        if (btnHelp == null) break missingId;
        id = R.id.btn_login_google;
        MaterialButton btnLoginGoogle = ViewBindings.findChildViewById(rootView, id);
        if (btnLoginGoogle == null) break missingId;
        id = R.id.btn_manual_stream;
        MaterialButton btnManualStream = ViewBindings.findChildViewById(rootView, id);
        if (btnManualStream == null) break missingId;
        id = R.id.btn_offline_studio;
        MaterialButton btnOfflineStudio = ViewBindings.findChildViewById(rootView, id);
        if (btnOfflineStudio == null) break missingId;
        id = R.id.home_scrim;
        View homeScrim = ViewBindings.findChildViewById(rootView, id);
        if (homeScrim == null) break missingId;
        id = R.id.img_home_background;
        ImageView imgHomeBackground = ViewBindings.findChildViewById(rootView, id);
        if (imgHomeBackground == null) break missingId;
        id = R.id.img_logo;
        ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
        if (imgLogo == null) break missingId;
        id = R.id.progress_bar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) break missingId;
        id = R.id.tv_error;
        TextView tvError = ViewBindings.findChildViewById(rootView, id);
        if (tvError == null) break missingId;
        id = R.id.tv_footer;
        TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
        if (tvFooter == null) break missingId;
        id = R.id.tv_subtitle;
        TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSubtitle == null) break missingId;
        // Arguments are positional and several share a type, so their order must match the
        // constructor parameters exactly; swapping two MaterialButtons would still compile but
        // wire the wrong views.
        return new ActivityLoginBinding((ConstraintLayout) rootView, btnDefaultSettings, btnHelp, btnLoginGoogle,
                btnManualStream, btnOfflineStudio, homeScrim, imgHomeBackground,
                imgLogo, progressBar, tvError, tvFooter, tvSubtitle);
        } // missingId
        // Gives the full resource name, for example "br.com.obretra.livestorro:id/tv_error" when the
        // error text view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

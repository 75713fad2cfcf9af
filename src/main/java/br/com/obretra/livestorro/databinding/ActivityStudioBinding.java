/*
 * Gives the studio screen's inflated layout typed fields for its buttons, control rows, panels,
 * status texts, the OpenGlView preview surface, the connection progress bar and the chat
 * RecyclerView. Both inflate overloads build the tree from activity_studio and pass its root to
 * bind. bind checks each required view in turn and, only when all are present, hands them to the
 * private constructor in its parameter order. A missing view stops the sequence at the first gap
 * and surfaces as an exception naming that view's resource id, so callers never see a partly
 * filled binding.
 */
package br.com.obretra.livestorro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.obretra.livestorro.R;

import com.google.android.material.button.MaterialButton;
import com.pedro.library.view.OpenGlView;

/** ViewBinding para activity_studio.xml */
public final class ActivityStudioBinding implements ViewBinding {
    /**
     * Held privately and returned only by getRoot; its static type, ConstraintLayout, is enforced
     * by the cast in bind, so a layout whose root is another type fails there with
     * ClassCastException.
     */
    private final ConstraintLayout rootView;

    /**
     * Each public field is final and set only in the constructor; because bind throws on any null
     * lookup, none of them can be null once a binding exists.
     */
    public final ImageButton btnChat;
    public final MaterialButton btnEndLive;
    public final MaterialButton btnGoLive;
    public final MaterialButton btnLogoOverlay;
    public final MaterialButton btnOverlayBigger;
    public final MaterialButton btnOverlaySmaller;
    public final MaterialButton btnRecord;
    public final ImageButton btnMic;
    public final ImageButton btnOverlays;
    public final ImageButton btnRecordToggle;

    public final MaterialButton btnStopRecord;
    public final MaterialButton btnWidgetRemove;
    public final MaterialButton btnWidgetUrl;
    public final ImageButton btnSwitchCamera;
    public final LinearLayout layoutControls;
    public final LinearLayout layoutRecordControls;
    public final LinearLayout layoutStreamControls;

    public final LinearLayout panelChat;
    public final LinearLayout panelOverlays;
    public final LinearLayout topHud;

    public final TextView tvChatStatus;
    public final TextView tvLikes;
    public final TextView tvLiveIndicator;
    public final TextView tvTimer;
    public final TextView tvViewers;
    /**
     * Declared as OpenGlView, so the view with id open_gl_view must be that class or a subclass;
     * any other view under that id fails the cast inside bind.
     */
    public final OpenGlView openGlView;
    public final ProgressBar progressConnecting;
    public final RecyclerView rvChat;

    /**
     * Parameter order differs from field declaration order (btnMic comes right after
     * btnLogoOverlay, and openGlView near the end), and many parameters share a type. Only the
     * names used in the assignments below keep each field tied to the right view, so both this
     * list and the call in bind must be changed together.
     */
    private ActivityStudioBinding(ConstraintLayout rootView, ImageButton btnChat,
            MaterialButton btnEndLive, MaterialButton btnGoLive,
            MaterialButton btnLogoOverlay, ImageButton btnMic, MaterialButton btnOverlayBigger,
            MaterialButton btnOverlaySmaller, ImageButton btnOverlays, MaterialButton btnRecord,
            ImageButton btnRecordToggle, MaterialButton btnStopRecord,
            ImageButton btnSwitchCamera, MaterialButton btnWidgetRemove,
            MaterialButton btnWidgetUrl, LinearLayout layoutControls, LinearLayout layoutRecordControls, LinearLayout layoutStreamControls,  LinearLayout panelChat, LinearLayout panelOverlays, LinearLayout topHud, TextView tvChatStatus, TextView tvLikes,
            TextView tvLiveIndicator, TextView tvTimer, TextView tvViewers, OpenGlView openGlView,  ProgressBar progressConnecting, RecyclerView rvChat) {
        this.rootView = rootView;
        this.btnChat = btnChat;
        this.btnEndLive = btnEndLive;
        this.btnGoLive = btnGoLive;
        this.btnLogoOverlay = btnLogoOverlay;
        this.btnMic = btnMic;
        this.btnOverlayBigger = btnOverlayBigger;
        this.btnOverlaySmaller = btnOverlaySmaller;
        this.btnOverlays = btnOverlays;
        this.btnRecord = btnRecord;
        this.btnRecordToggle = btnRecordToggle;
        this.btnStopRecord = btnStopRecord;
        this.btnSwitchCamera = btnSwitchCamera;
        this.btnWidgetRemove = btnWidgetRemove;
        this.btnWidgetUrl = btnWidgetUrl;
        this.layoutControls = layoutControls;
        this.layoutRecordControls = layoutRecordControls;
        this.layoutStreamControls = layoutStreamControls;
        this.panelChat = panelChat;
        this.panelOverlays = panelOverlays;
        this.topHud = topHud;

        this.tvChatStatus = tvChatStatus;
        this.tvLikes = tvLikes;
        this.tvLiveIndicator = tvLiveIndicator;
        this.tvTimer = tvTimer;
        this.tvViewers = tvViewers;
        this.openGlView = openGlView;
        this.progressConnecting = progressConnecting;
        this.rvChat = rvChat;
    }

    /**
     * Returns the same root object on every call. The activity shows the screen by passing this
     * root to setContentView or to another container.
     */
    @Override @NonNull public ConstraintLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityStudioBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing null as the parent means no parent layout params are applied to the root, so its
        // width and height attributes take effect only once a container adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityStudioBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        // Inflation never attaches here, because LayoutInflater returns the parent rather than the
        // inflated root when attaching, and bind must receive the layout's own root. Any given
        // parent still shapes the root's layout params.
        View root = inflater.inflate(R.layout.activity_studio, parent, false);
        // Attachment is done by hand after inflation, so parent must be non-null whenever attach
        // is true.
        if (attach) parent.addView(root);
        return bind(root);
    }



    @NonNull
    public static ActivityStudioBinding bind(@NonNull View rootView) {
        int id;

        // The labelled block lets any failed lookup jump straight to the error path. Each step
        // stores id before searching, so after a break id holds the first absent view in this
        // alphabetical order. For example, if both open_gl_view and rv_chat are absent,
        // open_gl_view is reported.
        missingId: {
        id = R.id.btn_chat;
        // The generic return type means this assignment also casts; a view found under btn_chat
        // that is not an ImageButton throws ClassCastException rather than the missing-view error.
        ImageButton btnChat = ViewBindings.findChildViewById(rootView, id);
        if (btnChat == null) break missingId;
        id = R.id.btn_end_live;
        MaterialButton btnEndLive = ViewBindings.findChildViewById(rootView, id);
        if (btnEndLive == null) break missingId;
        id = R.id.btn_go_live;
        MaterialButton btnGoLive = ViewBindings.findChildViewById(rootView, id);
        if (btnGoLive == null) break missingId;
        id = R.id.btn_logo_overlay;
        MaterialButton btnLogoOverlay = ViewBindings.findChildViewById(rootView, id);
        if (btnLogoOverlay == null) break missingId;
        id = R.id.btn_mic;
        ImageButton btnMic = ViewBindings.findChildViewById(rootView, id);
        if (btnMic == null) break missingId;
        id = R.id.btn_overlay_bigger;
        MaterialButton btnOverlayBigger = ViewBindings.findChildViewById(rootView, id);
        if (btnOverlayBigger == null) break missingId;
        id = R.id.btn_overlay_smaller;
        MaterialButton btnOverlaySmaller = ViewBindings.findChildViewById(rootView, id);
        if (btnOverlaySmaller == null) break missingId;
        id = R.id.btn_overlays;
        ImageButton btnOverlays = ViewBindings.findChildViewById(rootView, id);
        if (btnOverlays == null) break missingId;
        id = R.id.btn_record;
        MaterialButton btnRecord = ViewBindings.findChildViewById(rootView, id);
        if (btnRecord == null) break missingId;
        id = R.id.btn_record_toggle;
        ImageButton btnRecordToggle = ViewBindings.findChildViewById(rootView, id);
        if (btnRecordToggle == null) break missingId;
        id = R.id.btn_stop_record;
        MaterialButton btnStopRecord = ViewBindings.findChildViewById(rootView, id);
        if (btnStopRecord == null) break missingId;
        id = R.id.btn_switch_camera;
        ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
        if (btnSwitchCamera == null) break missingId;
        id = R.id.btn_widget_remove;
        MaterialButton btnWidgetRemove = ViewBindings.findChildViewById(rootView, id);
        if (btnWidgetRemove == null) break missingId;
        id = R.id.btn_widget_url;
        MaterialButton btnWidgetUrl = ViewBindings.findChildViewById(rootView, id);
        if (btnWidgetUrl == null) break missingId;
        // The three control rows are looked up like any other view; a layout that omits one of
        // them cannot be bound at all, even if the screen never shows that row.
        id = R.id.layout_controls;
        LinearLayout layoutControls = ViewBindings.findChildViewById(rootView, id);
        if (layoutControls == null) break missingId;
        id = R.id.layout_record_controls;
        LinearLayout layoutRecordControls = ViewBindings.findChildViewById(rootView, id);
        if (layoutRecordControls == null) break missingId;
        id = R.id.layout_stream_controls;
        LinearLayout layoutStreamControls = ViewBindings.findChildViewById(rootView, id);
        if (layoutStreamControls == null) break missingId;
        id = R.id.open_gl_view;
        // Looked up in alphabetical id order with the rest, not in field order, which decides
        // which id is named when several views are absent.
        OpenGlView openGlView = ViewBindings.findChildViewById(rootView, id);
        if (openGlView == null) break missingId;
        id = R.id.panel_chat;
        LinearLayout panelChat = ViewBindings.findChildViewById(rootView, id);
        if (panelChat == null) break missingId;
        id = R.id.panel_overlays;
        LinearLayout panelOverlays = ViewBindings.findChildViewById(rootView, id);
        if (panelOverlays == null) break missingId;
        id = R.id.progress_connecting;
        ProgressBar progressConnecting = ViewBindings.findChildViewById(rootView, id);
        if (progressConnecting == null) break missingId;
        id = R.id.rv_chat;
        RecyclerView rvChat = ViewBindings.findChildViewById(rootView, id);
        if (rvChat == null) break missingId;
        id = R.id.top_hud;
        LinearLayout topHud = ViewBindings.findChildViewById(rootView, id);
        if (topHud == null) break missingId;
        id = R.id.tv_chat_status;
        TextView tvChatStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvChatStatus == null) break missingId;
        id = R.id.tv_likes;
        TextView tvLikes = ViewBindings.findChildViewById(rootView, id);
        if (tvLikes == null) break missingId;
        id = R.id.tv_live_indicator;
        TextView tvLiveIndicator = ViewBindings.findChildViewById(rootView, id);
        if (tvLiveIndicator == null) break missingId;
        id = R.id.tv_timer;
        TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
        if (tvTimer == null) break missingId;
        id = R.id.tv_viewers;
        TextView tvViewers = ViewBindings.findChildViewById(rootView, id);
        if (tvViewers == null) break missingId;
        // Arguments follow the constructor's parameter order, not the lookup order above, because
        // the constructor matches them by position alone. Since many share MaterialButton,
        // ImageButton, LinearLayout or TextView, a mistaken swap would still compile but bind the
        // wrong views.
        return new ActivityStudioBinding((ConstraintLayout) rootView, btnChat, btnEndLive, btnGoLive,
                btnLogoOverlay, btnMic, btnOverlayBigger, btnOverlaySmaller,
                btnOverlays, btnRecord, btnRecordToggle, btnStopRecord,
                btnSwitchCamera, btnWidgetRemove, btnWidgetUrl, layoutControls, layoutRecordControls, layoutStreamControls, panelChat, panelOverlays, topHud, tvChatStatus,
                tvLikes, tvLiveIndicator, tvTimer, tvViewers, openGlView, progressConnecting,
                rvChat);
        } // missingId
        // For example, "br.com.obretra.livestorro:id/rv_chat" when the chat list is absent from the
        // layout.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException carrying the full resource name,
        // and no binding is returned, so callers cannot hold a binding with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

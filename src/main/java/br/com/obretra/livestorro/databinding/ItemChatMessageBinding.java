/*
 * Gives one chat-message row its three text views as typed fields. The inflate overloads build the
 * row from item_chat_message and pass its root to bind, which looks up the author, message and
 * superchat views and builds the binding only when all three exist. When one is absent, bind
 * throws an exception naming its resource id instead.
 */
package br.com.obretra.livestorro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.obretra.livestorro.R;

/** ViewBinding para item_chat_message.xml */
public final class ItemChatMessageBinding implements ViewBinding {
    /**
     * A LinearLayout enforced by the cast in bind; a row layout with another root type fails there
     * with ClassCastException.
     */
    private final LinearLayout rootView;
    public final TextView tvAuthor;
    public final TextView tvMessage;
    public final TextView tvSuperchat;

    private ItemChatMessageBinding(LinearLayout rootView, TextView tvAuthor, TextView tvMessage, TextView tvSuperchat) {
        this.rootView = rootView;
        this.tvAuthor = tvAuthor;
        this.tvMessage = tvMessage;
        this.tvSuperchat = tvSuperchat;
    }

    @Override @NonNull public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        // Inflates without attaching, so the row's own root comes back rather than the parent; a
        // list usually passes its parent here with attach false, so the row gets that parent's
        // layout params.
        View root = inflater.inflate(R.layout.item_chat_message, parent, false);
        if (attach) parent.addView(root);
        return bind(root);
    }



    @NonNull
    public static ItemChatMessageBinding bind(@NonNull View rootView) {
        int id;

        // id is set before each lookup, so on a break it names the first missing view; if both
        // tv_message and tv_superchat are absent, tv_message is reported.
        missingId: {
        id = R.id.tv_author;
        TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
        if (tvAuthor == null) break missingId;
        id = R.id.tv_message;
        TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
        if (tvMessage == null) break missingId;
        id = R.id.tv_superchat;
        TextView tvSuperchat = ViewBindings.findChildViewById(rootView, id);
        if (tvSuperchat == null) break missingId;
        // All three views must exist even when a row has nothing to show in one of them, because
        // any null stops construction.
        return new ItemChatMessageBinding((LinearLayout) rootView, tvAuthor, tvMessage, tvSuperchat);
        } // missingId
        // For example, "br.com.obretra.livestorro:id/tv_superchat" when that view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is an unchecked exception, so a layout lacking any of the three views stops
        // the caller instead of yielding a binding with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

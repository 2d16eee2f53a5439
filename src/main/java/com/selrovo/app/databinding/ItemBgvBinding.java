/*
 * Holds typed references to one row of the item_bgv layout: three action texts, a loading bar, and
 * badge, details, icon and name texts. inflate loads the layout and passes it to bind, which
 * resolves eight children by ID. It takes the item container from the root instead of searching
 * for it. A failed lookup ends binding with an exception naming the missing resource.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemBgvBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnBgvApply;

    @NonNull
    public final TextView btnBgvDelete;

    @NonNull
    public final TextView btnBgvDownload;

    /**
     * This is the same object that getRoot returns, so changes to it, such as visibility or click
     * handling, affect the whole row.
     */
    @NonNull
    public final LinearLayout layoutBgvItem;

    @NonNull
    public final ProgressBar pbBgvItemLoading;

    @NonNull
    public final TextView tvBgvBadge;

    @NonNull
    public final TextView tvBgvDetails;

    @NonNull
    public final TextView tvBgvIcon;

    @NonNull
    public final TextView tvBgvName;

    /**
     * Only bind calls this, after all eight lookups have succeeded and the root has been cast.
     */
    private ItemBgvBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView btnBgvApply,
        @NonNull TextView btnBgvDelete,
        @NonNull TextView btnBgvDownload,
        @NonNull LinearLayout layoutBgvItem,
        @NonNull ProgressBar pbBgvItemLoading,
        @NonNull TextView tvBgvBadge,
        @NonNull TextView tvBgvDetails,
        @NonNull TextView tvBgvIcon,
        @NonNull TextView tvBgvName
    ) {
        this.rootView = rootView;
        this.btnBgvApply = btnBgvApply;
        this.btnBgvDelete = btnBgvDelete;
        this.btnBgvDownload = btnBgvDownload;
        this.layoutBgvItem = layoutBgvItem;
        this.pbBgvItemLoading = pbBgvItemLoading;
        this.tvBgvBadge = tvBgvBadge;
        this.tvBgvDetails = tvBgvDetails;
        this.tvBgvIcon = tvBgvIcon;
        this.tvBgvName = tvBgvName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBgvBinding inflate(@NonNull LayoutInflater inflater) {
        // This uses a null parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemBgvBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Passing the parent with attach false gives the row the parent's layout parameters
        // without adding it; this matters when the parent is a list container that adds rows
        // itself. attachToParent triggers the explicit add below.
        View root = inflater.inflate(R.layout.item_bgv, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBgvBinding bind(@NonNull View rootView) {
        // Nine fields are filled but only eight use lookups. id is updated before each lookup so
        // the labeled break keeps the failing view's ID for the message.
        int id;
        missingId: {
        id = R.id.btnBgvApply;
        TextView btnBgvApply = ViewBindings.findChildViewById(rootView, id);
        if (btnBgvApply == null) break missingId;
        id = R.id.btnBgvDelete;
        TextView btnBgvDelete = ViewBindings.findChildViewById(rootView, id);
        if (btnBgvDelete == null) break missingId;
        id = R.id.btnBgvDownload;
        TextView btnBgvDownload = ViewBindings.findChildViewById(rootView, id);
        if (btnBgvDownload == null) break missingId;
        // The root layout itself is the item container
        LinearLayout layoutBgvItem = (LinearLayout) rootView;
        // The cast above runs before the remaining lookups, so a root that is not a LinearLayout
        // throws ClassCastException before pbBgvItemLoading or the later views are checked.
        id = R.id.pbBgvItemLoading;
        ProgressBar pbBgvItemLoading = ViewBindings.findChildViewById(rootView, id);
        if (pbBgvItemLoading == null) break missingId;
        id = R.id.tvBgvBadge;
        TextView tvBgvBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvBgvBadge == null) break missingId;
        id = R.id.tvBgvDetails;
        TextView tvBgvDetails = ViewBindings.findChildViewById(rootView, id);
        if (tvBgvDetails == null) break missingId;
        id = R.id.tvBgvIcon;
        TextView tvBgvIcon = ViewBindings.findChildViewById(rootView, id);
        if (tvBgvIcon == null) break missingId;
        id = R.id.tvBgvName;
        TextView tvBgvName = ViewBindings.findChildViewById(rootView, id);
        if (tvBgvName == null) break missingId;
        // rootView is passed both as the root and as layoutBgvItem, so the two fields refer to one
        // LinearLayout.
        return new ItemBgvBinding((LinearLayout) rootView, btnBgvApply, btnBgvDelete,
            btnBgvDownload, layoutBgvItem, pbBgvItemLoading, tvBgvBadge, tvBgvDetails, tvBgvIcon,
            tvBgvName);
        }
        // getResourceName gives the readable package:type/name of the failing ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

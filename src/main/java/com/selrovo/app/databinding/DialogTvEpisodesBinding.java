/*
 * Holds typed references to the episodes dialog: a close button, the episode RecyclerView, a
 * season Spinner and a title text. The inflate overloads load the dialog_tv_episodes layout and
 * delegate to bind, which looks up the four children by ID and builds the instance only when all
 * are found. Otherwise it throws with the first missing view's resource name.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Binding ViewBinding para o layout `dialog_tv_episodes.xml`.
 */
public final class DialogTvEpisodesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCloseTvDialog;

    @NonNull
    public final RecyclerView rvTvEpisodes;

    @NonNull
    public final Spinner spTvSeasons;

    @NonNull
    public final TextView tvTvShowTitle;

    private DialogTvEpisodesBinding(
        @NonNull LinearLayout rootView,
        @NonNull Button btnCloseTvDialog,
        @NonNull RecyclerView rvTvEpisodes,
        @NonNull Spinner spTvSeasons,
        @NonNull TextView tvTvShowTitle
    ) {
        this.rootView = rootView;
        this.btnCloseTvDialog = btnCloseTvDialog;
        this.rvTvEpisodes = rvTvEpisodes;
        this.spTvSeasons = spTvSeasons;
        this.tvTvShowTitle = tvTvShowTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogTvEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
        // This uses a null parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogTvEpisodesBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent is passed with attach false so it only shapes the root's layout parameters.
        // Attaching is done separately below when requested.
        View root = inflater.inflate(R.layout.dialog_tv_episodes, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogTvEpisodesBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress so the labeled break leaves it naming the failing view.
        // For example, a layout without spTvSeasons reports that ID even though the close button
        // and the list were found.
        int id;
        missingId: {
        id = R.id.btnCloseTvDialog;
        Button btnCloseTvDialog = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseTvDialog == null) break missingId;
        id = R.id.rvTvEpisodes;
        RecyclerView rvTvEpisodes = ViewBindings.findChildViewById(rootView, id);
        if (rvTvEpisodes == null) break missingId;
        id = R.id.spTvSeasons;
        Spinner spTvSeasons = ViewBindings.findChildViewById(rootView, id);
        if (spTvSeasons == null) break missingId;
        id = R.id.tvTvShowTitle;
        TextView tvTvShowTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTvShowTitle == null) break missingId;
        // The root is cast rather than looked up, so a non-LinearLayout root throws
        // ClassCastException instead of the missing-view error.
        return new DialogTvEpisodesBinding((LinearLayout) rootView, btnCloseTvDialog,
            rvTvEpisodes, spTvSeasons, tvTvShowTitle);
        }
        // The numeric ID is turned into its package:type/name resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

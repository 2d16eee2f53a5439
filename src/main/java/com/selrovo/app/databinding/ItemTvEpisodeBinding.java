/*
 * Binds the item_tv_episode layout, a LinearLayout root with a watch button and text views for the
 * episode number and title. inflate creates the layout and hands the root to bind. bind finds the
 * three children by ID in that order and builds the binding only when all exist. Otherwise it
 * throws NullPointerException naming the first missing ID.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemTvEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnWatchEpisode;

  @NonNull
  public final TextView tvEpisodeNumber;

  @NonNull
  public final TextView tvEpisodeTitle;

  private ItemTvEpisodeBinding(@NonNull LinearLayout rootView, @NonNull Button btnWatchEpisode,
      @NonNull TextView tvEpisodeNumber, @NonNull TextView tvEpisodeTitle) {
    this.rootView = rootView;
    this.btnWatchEpisode = btnWatchEpisode;
    this.tvEpisodeNumber = tvEpisodeNumber;
    this.tvEpisodeTitle = tvEpisodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Attaching is forced to false, so the add below
    // is the only place the view joins the parent.
    View root = inflater.inflate(R.layout.item_tv_episode, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvEpisodeBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labelled block skips the return and leads straight to the error path,
    // with id set to the view that was not found.
    missingId: {
      id = R.id.btnWatchEpisode;
      Button btnWatchEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchEpisode == null) {
        break missingId;
      }

      id = R.id.tvEpisodeNumber;
      TextView tvEpisodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeNumber == null) {
        break missingId;
      }

      id = R.id.tvEpisodeTitle;
      TextView tvEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeTitle == null) {
        break missingId;
      }

      // All three lookups succeeded. The root cast throws ClassCastException if the layout root is
      // not a LinearLayout.
      return new ItemTvEpisodeBinding((LinearLayout) rootView, btnWatchEpisode, tvEpisodeNumber,
          tvEpisodeTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

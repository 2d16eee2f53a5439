/*
 * Binds the live TV dialog layout to typed final fields: a LinearLayout root holding one Button,
 * one LinearLayout, one RecyclerView and four TextViews. inflate creates the tree from
 * R.layout.dialog_live_tv and hands it to bind. bind looks up the seven children in turn and
 * either builds the binding or throws, naming the first id it could not find. Callers that already
 * hold an inflated root can call bind directly.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Immutable holder; the private constructor leaves bind as the only way to create one.
 */
public final class DialogLiveTvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCloseLiveTv;

  @NonNull
  public final LinearLayout layoutCategoryChips;

  /**
   * Only found here: nothing in this class sets its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvLiveTvChannels;

  @NonNull
  public final TextView tvLiveStatusBadge;

  @NonNull
  public final TextView tvLiveTvLoading;

  @NonNull
  public final TextView tvLiveTvSubtitle;

  @NonNull
  public final TextView tvLiveTvTitle;

  private DialogLiveTvBinding(@NonNull LinearLayout rootView, @NonNull Button btnCloseLiveTv,
      @NonNull LinearLayout layoutCategoryChips, @NonNull RecyclerView rvLiveTvChannels,
      @NonNull TextView tvLiveStatusBadge, @NonNull TextView tvLiveTvLoading,
      @NonNull TextView tvLiveTvSubtitle, @NonNull TextView tvLiveTvTitle) {
    this.rootView = rootView;
    this.btnCloseLiveTv = btnCloseLiveTv;
    this.layoutCategoryChips = layoutCategoryChips;
    this.rvLiveTvChannels = rvLiveTvChannels;
    this.tvLiveStatusBadge = tvLiveStatusBadge;
    this.tvLiveTvLoading = tvLiveTvLoading;
    this.tvLiveTvSubtitle = tvLiveTvSubtitle;
    this.tvLiveTvTitle = tvLiveTvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLiveTvBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the dialog's own root, the view bind expects, even when
    // a parent is given.
    View root = inflater.inflate(R.layout.dialog_live_tv, parent, false);
    // When true, parent must be non-null, because addView is done here rather than by inflate.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLiveTvBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so when a break leaves the block, id names the
    // view that was missing.
    missingId: {
      id = R.id.btnCloseLiveTv;
      Button btnCloseLiveTv = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseLiveTv == null) {
        break missingId;
      }

      id = R.id.layoutCategoryChips;
      LinearLayout layoutCategoryChips = ViewBindings.findChildViewById(rootView, id);
      if (layoutCategoryChips == null) {
        break missingId;
      }

      id = R.id.rvLiveTvChannels;
      RecyclerView rvLiveTvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvLiveTvChannels == null) {
        break missingId;
      }

      id = R.id.tvLiveStatusBadge;
      TextView tvLiveStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveStatusBadge == null) {
        break missingId;
      }

      id = R.id.tvLiveTvLoading;
      TextView tvLiveTvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveTvLoading == null) {
        break missingId;
      }

      id = R.id.tvLiveTvSubtitle;
      TextView tvLiveTvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveTvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvLiveTvTitle;
      TextView tvLiveTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveTvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; otherwise a
      // ClassCastException is thrown instead of the NullPointerException below.
      return new DialogLiveTvBinding((LinearLayout) rootView, btnCloseLiveTv, layoutCategoryChips,
          rvLiveTvChannels, tvLiveStatusBadge, tvLiveTvLoading, tvLiveTvSubtitle, tvLiveTvTitle);
    }
    // A layout that lacks a required view surfaces as a NullPointerException naming it, e.g.
    // "Missing required view with ID: com.selrovo.app:id/rvLiveTvChannels".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

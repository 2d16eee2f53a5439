/*
 * Binds the views of the item_movie_landscape layout into one object, so callers reach each child
 * through a typed field instead of repeated lookups. Both inflate overloads create the layout and
 * pass its root to bind. bind can also be called on a view inflated elsewhere. It finds each
 * required child by resource ID and builds the binding only when all are present. The first
 * missing child stops the search and raises a NullPointerException naming that ID.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemMovieLandscapeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivLandscapeBackdrop;

  @NonNull
  public final LinearLayout layoutLandscapeCard;

  @NonNull
  public final ProgressBar pbCardProgress;

  @NonNull
  public final TextView tvLandscapeBadge;

  @NonNull
  public final TextView tvLandscapeSubtitle;

  @NonNull
  public final TextView tvLandscapeTitle;

  /**
   * Private, so instances come only from bind, which guarantees every field refers to a view that
   * was actually found.
   */
  private ItemMovieLandscapeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivLandscapeBackdrop, @NonNull LinearLayout layoutLandscapeCard,
      @NonNull ProgressBar pbCardProgress, @NonNull TextView tvLandscapeBadge,
      @NonNull TextView tvLandscapeSubtitle, @NonNull TextView tvLandscapeTitle) {
    this.rootView = rootView;
    this.ivLandscapeBackdrop = ivLandscapeBackdrop;
    this.layoutLandscapeCard = layoutLandscapeCard;
    this.pbCardProgress = pbCardProgress;
    this.tvLandscapeBadge = tvLandscapeBadge;
    this.tvLandscapeSubtitle = tvLandscapeSubtitle;
    this.tvLandscapeTitle = tvLandscapeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieLandscapeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieLandscapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can give the root its layout params, but attaching is
    // forced off here. The add, if requested, happens by hand on the next lines.
    View root = inflater.inflate(R.layout.item_movie_landscape, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieLandscapeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the ID that was
    // not found, so the code after the block can report it.
    missingId: {
      id = R.id.ivLandscapeBackdrop;
      ImageView ivLandscapeBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivLandscapeBackdrop == null) {
        break missingId;
      }

      // The card layout is the root view itself, so layoutLandscapeCard and getRoot() return the
      // same object. A root that is not a LinearLayout fails here with ClassCastException.
      LinearLayout layoutLandscapeCard = (LinearLayout) rootView;

      id = R.id.pbCardProgress;
      ProgressBar pbCardProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbCardProgress == null) {
        break missingId;
      }

      id = R.id.tvLandscapeBadge;
      TextView tvLandscapeBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvLandscapeBadge == null) {
        break missingId;
      }

      id = R.id.tvLandscapeSubtitle;
      TextView tvLandscapeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLandscapeSubtitle == null) {
        break missingId;
      }

      id = R.id.tvLandscapeTitle;
      TextView tvLandscapeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLandscapeTitle == null) {
        break missingId;
      }

      return new ItemMovieLandscapeBinding((LinearLayout) rootView, ivLandscapeBackdrop,
          layoutLandscapeCard, pbCardProgress, tvLandscapeBadge, tvLandscapeSubtitle,
          tvLandscapeTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

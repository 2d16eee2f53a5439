/*
 * Exposes the views of the item_cinenova_trending layout as final fields: a heart TextView, a
 * poster image, a fallback text, an overlay title and a subtitle, all inside a LinearLayout root.
 * Callers either inflate the layout through one of the two inflate methods or wrap an already
 * inflated view with bind. Both paths end in bind, which alone calls the private constructor. The
 * card field is the root view itself, not a separate child.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemCinenovaTrendingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnTrendingHeart;

  @NonNull
  public final ImageView ivTrendingPoster;

  @NonNull
  public final LinearLayout layoutTrendingCard;

  @NonNull
  public final TextView tvTrendingFallback;

  @NonNull
  public final TextView tvTrendingOverlayTitle;

  @NonNull
  public final TextView tvTrendingSubtitle;

  private ItemCinenovaTrendingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnTrendingHeart, @NonNull ImageView ivTrendingPoster,
      @NonNull LinearLayout layoutTrendingCard, @NonNull TextView tvTrendingFallback,
      @NonNull TextView tvTrendingOverlayTitle, @NonNull TextView tvTrendingSubtitle) {
    this.rootView = rootView;
    this.btnTrendingHeart = btnTrendingHeart;
    this.ivTrendingPoster = ivTrendingPoster;
    this.layoutTrendingCard = layoutTrendingCard;
    this.tvTrendingFallback = tvTrendingFallback;
    this.tvTrendingOverlayTitle = tvTrendingOverlayTitle;
    this.tvTrendingSubtitle = tvTrendingSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCinenovaTrendingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCinenovaTrendingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching is done below with addView so that bind gets the
    // inflated item, not the parent.
    View root = inflater.inflate(R.layout.item_cinenova_trending, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated view, not only one from inflate; it needs the five ids below the
   * given view and a LinearLayout at the root.
   */
  @NonNull
  public static ItemCinenovaTrendingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.btnTrendingHeart;
      TextView btnTrendingHeart = ViewBindings.findChildViewById(rootView, id);
      if (btnTrendingHeart == null) {
        break missingId;
      }

      id = R.id.ivTrendingPoster;
      ImageView ivTrendingPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivTrendingPoster == null) {
        break missingId;
      }

      // The card is not looked up: it is the root cast to LinearLayout, which throws
      // ClassCastException for any other root type.
      LinearLayout layoutTrendingCard = (LinearLayout) rootView;

      id = R.id.tvTrendingFallback;
      TextView tvTrendingFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvTrendingFallback == null) {
        break missingId;
      }

      id = R.id.tvTrendingOverlayTitle;
      TextView tvTrendingOverlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTrendingOverlayTitle == null) {
        break missingId;
      }

      // If every id is present except tvTrendingSubtitle, the first four lookups succeed and the
      // block exits here, so the message names tvTrendingSubtitle.
      id = R.id.tvTrendingSubtitle;
      TextView tvTrendingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTrendingSubtitle == null) {
        break missingId;
      }

      return new ItemCinenovaTrendingBinding((LinearLayout) rootView, btnTrendingHeart,
          ivTrendingPoster, layoutTrendingCard, tvTrendingFallback, tvTrendingOverlayTitle,
          tvTrendingSubtitle);
    }
    // getResourceName gives a form like "com.selrovo.app:id/tvTrendingSubtitle" for the first
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

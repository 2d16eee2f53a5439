/*
 * Provides typed fields for the item_movie_card layout: a heart TextView, a poster image, a poster
 * fallback text, a badge, a rating, a title and a tvMovieYearType text, all below a LinearLayout
 * root. inflate creates the layout without attaching it, optionally adds it to a parent, and
 * passes the root to bind. bind resolves each required child once, in a fixed order. It then
 * either builds the binding through the private constructor or throws, naming the first missing
 * id. layoutMovieCard is the root itself rather than a child.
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

public final class ItemMovieCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView; a view of another type under this id makes bind throw ClassCastException.
   */
  @NonNull
  public final TextView btnMovieHeart;

  @NonNull
  public final ImageView ivMoviePoster;

  @NonNull
  public final LinearLayout layoutMovieCard;

  @NonNull
  public final TextView tvMovieBadge;

  @NonNull
  public final TextView tvMoviePosterFallback;

  @NonNull
  public final TextView tvMovieRating;

  @NonNull
  public final TextView tvMovieTitle;

  @NonNull
  public final TextView tvMovieYearType;

  private ItemMovieCardBinding(@NonNull LinearLayout rootView, @NonNull TextView btnMovieHeart,
      @NonNull ImageView ivMoviePoster, @NonNull LinearLayout layoutMovieCard,
      @NonNull TextView tvMovieBadge, @NonNull TextView tvMoviePosterFallback,
      @NonNull TextView tvMovieRating, @NonNull TextView tvMovieTitle,
      @NonNull TextView tvMovieYearType) {
    this.rootView = rootView;
    this.btnMovieHeart = btnMovieHeart;
    this.ivMoviePoster = ivMoviePoster;
    this.layoutMovieCard = layoutMovieCard;
    this.tvMovieBadge = tvMovieBadge;
    this.tvMoviePosterFallback = tvMoviePosterFallback;
    this.tvMovieRating = tvMovieRating;
    this.tvMovieTitle = tvMovieTitle;
    this.tvMovieYearType = tvMovieYearType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the item is returned detached and without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_movie_card, parent, false);
    if (attachToParent) {
      // parent may be null only when attachToParent is false; otherwise addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.btnMovieHeart;
      TextView btnMovieHeart = ViewBindings.findChildViewById(rootView, id);
      if (btnMovieHeart == null) {
        break missingId;
      }

      id = R.id.ivMoviePoster;
      ImageView ivMoviePoster = ViewBindings.findChildViewById(rootView, id);
      if (ivMoviePoster == null) {
        break missingId;
      }

      // The card needs no lookup since it is the root. This cast fails for a non-LinearLayout
      // root, but only after the first two lookups succeed.
      LinearLayout layoutMovieCard = (LinearLayout) rootView;

      id = R.id.tvMovieBadge;
      TextView tvMovieBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieBadge == null) {
        break missingId;
      }

      id = R.id.tvMoviePosterFallback;
      TextView tvMoviePosterFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviePosterFallback == null) {
        break missingId;
      }

      id = R.id.tvMovieRating;
      TextView tvMovieRating = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieRating == null) {
        break missingId;
      }

      id = R.id.tvMovieTitle;
      TextView tvMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieTitle == null) {
        break missingId;
      }

      // Seven children are checked in this order. If, say, only tvMovieRating and tvMovieYearType
      // were missing, the lookup of tvMovieRating ends the block first and the message names it.
      id = R.id.tvMovieYearType;
      TextView tvMovieYearType = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieYearType == null) {
        break missingId;
      }

      return new ItemMovieCardBinding((LinearLayout) rootView, btnMovieHeart, ivMoviePoster,
          layoutMovieCard, tvMovieBadge, tvMoviePosterFallback, tvMovieRating, tvMovieTitle,
          tvMovieYearType);
    }
    // Converts the failing id to its resource name, e.g. "com.selrovo.app:id/tvMovieYearType",
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_cinenova_series layout to typed fields: a heart TextView, a backdrop image, a
 * season badge and a title under a LinearLayout root. Each inflate overload inflates the layout
 * detached and hands its root to bind. The private constructor leaves bind as the sole way to
 * create an instance. bind checks four required children in order and stops at the first missing
 * one, so a returned binding has no null field.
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

public final class ItemCinenovaSeriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView; if the layout gives this id another view type, bind fails with
   * ClassCastException when assigning the lookup result.
   */
  @NonNull
  public final TextView btnSeriesHeart;

  @NonNull
  public final ImageView ivSeriesBackdrop;

  @NonNull
  public final LinearLayout layoutSeriesCard;

  @NonNull
  public final TextView tvSeriesSeasonBadge;

  @NonNull
  public final TextView tvSeriesTitle;

  private ItemCinenovaSeriesBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSeriesHeart,
      @NonNull ImageView ivSeriesBackdrop, @NonNull LinearLayout layoutSeriesCard,
      @NonNull TextView tvSeriesSeasonBadge, @NonNull TextView tvSeriesTitle) {
    this.rootView = rootView;
    this.btnSeriesHeart = btnSeriesHeart;
    this.ivSeriesBackdrop = ivSeriesBackdrop;
    this.layoutSeriesCard = layoutSeriesCard;
    this.tvSeriesSeasonBadge = tvSeriesSeasonBadge;
    this.tvSeriesTitle = tvSeriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCinenovaSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCinenovaSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_cinenova_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCinenovaSeriesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.btnSeriesHeart;
      TextView btnSeriesHeart = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesHeart == null) {
        break missingId;
      }

      id = R.id.ivSeriesBackdrop;
      ImageView ivSeriesBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivSeriesBackdrop == null) {
        break missingId;
      }

      // layoutSeriesCard is the root itself rather than a looked-up child, so it and getRoot()
      // return the same object.
      LinearLayout layoutSeriesCard = (LinearLayout) rootView;

      id = R.id.tvSeriesSeasonBadge;
      TextView tvSeriesSeasonBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesSeasonBadge == null) {
        break missingId;
      }

      id = R.id.tvSeriesTitle;
      TextView tvSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesTitle == null) {
        break missingId;
      }

      // The root is cast again here; the earlier cast has already proven it is a LinearLayout.
      return new ItemCinenovaSeriesBinding((LinearLayout) rootView, btnSeriesHeart,
          ivSeriesBackdrop, layoutSeriesCard, tvSeriesSeasonBadge, tvSeriesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

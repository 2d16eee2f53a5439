/*
 * Binds the item_live_tv_channel layout, giving direct fields for a logo image, a logo fallback
 * text, a name, a category, a format and a playing badge inside a LinearLayout root. Both inflate
 * methods inflate the layout detached, optionally add it to a parent, and return what bind builds
 * from the root. bind looks up six children in declaration order and throws on the first id it
 * cannot find. Only when all are found does it call the private constructor. layoutChannelCard and
 * the root are one LinearLayout object.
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

public final class ItemLiveTvChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChannelLogo;

  @NonNull
  public final LinearLayout layoutChannelCard;

  @NonNull
  public final TextView tvChannelCategory;

  @NonNull
  public final TextView tvChannelFormat;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvLogoFallback;

  @NonNull
  public final TextView tvPlayingBadge;

  /**
   * Only bind calls this; each argument has already been checked non-null, and layoutChannelCard
   * receives the same object as rootView.
   */
  private ItemLiveTvChannelBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivChannelLogo, @NonNull LinearLayout layoutChannelCard,
      @NonNull TextView tvChannelCategory, @NonNull TextView tvChannelFormat,
      @NonNull TextView tvChannelName, @NonNull TextView tvLogoFallback,
      @NonNull TextView tvPlayingBadge) {
    this.rootView = rootView;
    this.ivChannelLogo = ivChannelLogo;
    this.layoutChannelCard = layoutChannelCard;
    this.tvChannelCategory = tvChannelCategory;
    this.tvChannelFormat = tvChannelFormat;
    this.tvChannelName = tvChannelName;
    this.tvLogoFallback = tvLogoFallback;
    this.tvPlayingBadge = tvPlayingBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveTvChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveTvChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated item as the return value. With true, LayoutInflater would
    // return the parent instead, and bind would look for the ids under the parent.
    View root = inflater.inflate(R.layout.item_live_tv_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveTvChannelBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.ivChannelLogo;
      ImageView ivChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogo == null) {
        break missingId;
      }

      // The card is the root, cast without a lookup; this throws ClassCastException if the root is
      // some other view type.
      LinearLayout layoutChannelCard = (LinearLayout) rootView;

      id = R.id.tvChannelCategory;
      TextView tvChannelCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelCategory == null) {
        break missingId;
      }

      id = R.id.tvChannelFormat;
      TextView tvChannelFormat = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelFormat == null) {
        break missingId;
      }

      id = R.id.tvChannelName;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      id = R.id.tvLogoFallback;
      TextView tvLogoFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoFallback == null) {
        break missingId;
      }

      // Checked last, so a layout that lacks both tvLogoFallback and tvPlayingBadge is reported as
      // missing tvLogoFallback.
      id = R.id.tvPlayingBadge;
      TextView tvPlayingBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayingBadge == null) {
        break missingId;
      }

      return new ItemLiveTvChannelBinding((LinearLayout) rootView, ivChannelLogo, layoutChannelCard,
          tvChannelCategory, tvChannelFormat, tvChannelName, tvLogoFallback, tvPlayingBadge);
    }
    // getResourceName turns the id into a readable form like
    // "com.selrovo.app:id/tvPlayingBadge".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the item_history layout: two Buttons and three TextViews under a LinearLayout root.
 * Inflating through either inflate overload and wrapping an existing view with bind give the same
 * result, since both inflate paths end in bind. bind resolves the five children in a fixed order
 * and throws NullPointerException naming the first absent id, so a binding is never returned with
 * a missing view. There is no separate card field; getRoot gives the LinearLayout cast from the
 * bound root.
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

public final class ItemHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnHistoryPlay;

  @NonNull
  public final Button btnHistoryReserve;

  @NonNull
  public final TextView tvHistoryScore;

  @NonNull
  public final TextView tvHistorySingerDate;

  @NonNull
  public final TextView tvHistoryTitle;

  private ItemHistoryBinding(@NonNull LinearLayout rootView, @NonNull Button btnHistoryPlay,
      @NonNull Button btnHistoryReserve, @NonNull TextView tvHistoryScore,
      @NonNull TextView tvHistorySingerDate, @NonNull TextView tvHistoryTitle) {
    this.rootView = rootView;
    this.btnHistoryPlay = btnHistoryPlay;
    this.btnHistoryReserve = btnHistoryReserve;
    this.tvHistoryScore = tvHistoryScore;
    this.tvHistorySingerDate = tvHistorySingerDate;
    this.tvHistoryTitle = tvHistoryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the item detached and without parent layout params; use the three-argument form to
    // supply a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      // addView puts the item at the end of the parent's children, and the call needs a non-null
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      // Both buttons are checked first, so a layout lacking btnHistoryPlay fails before any
      // TextView lookup runs.
      id = R.id.btnHistoryPlay;
      Button btnHistoryPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryPlay == null) {
        break missingId;
      }

      id = R.id.btnHistoryReserve;
      Button btnHistoryReserve = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryReserve == null) {
        break missingId;
      }

      id = R.id.tvHistoryScore;
      TextView tvHistoryScore = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryScore == null) {
        break missingId;
      }

      id = R.id.tvHistorySingerDate;
      TextView tvHistorySingerDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHistorySingerDate == null) {
        break missingId;
      }

      id = R.id.tvHistoryTitle;
      TextView tvHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTitle == null) {
        break missingId;
      }

      // The root is cast here for the first time; a root of another type throws ClassCastException
      // after all five lookups have passed.
      return new ItemHistoryBinding((LinearLayout) rootView, btnHistoryPlay, btnHistoryReserve,
          tvHistoryScore, tvHistorySingerDate, tvHistoryTitle);
    }
    // The resource name, such as "com.selrovo.app:id/btnHistoryReserve", tells which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

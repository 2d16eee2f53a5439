/*
 * Binds the item_reserved_badge layout, whose root is itself a single TextView, so no child
 * lookups are needed. inflate creates the view and bind wraps it, exposing the same TextView both
 * as getRoot() and as tvReservedBadgeCode.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selrovo.app.R;

public final class ItemReservedBadgeBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvReservedBadgeCode;

  private ItemReservedBadgeBinding(@NonNull TextView rootView,
      @NonNull TextView tvReservedBadgeCode) {
    this.rootView = rootView;
    this.tvReservedBadgeCode = tvReservedBadgeCode;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReservedBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReservedBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_reserved_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReservedBadgeBinding bind(@NonNull View rootView) {
    // There are no children to search, so the only check is on the root. A null root fails here
    // with the message rootView rather than at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the view is not a TextView. Both fields then refer to
    // this one view.
    TextView tvReservedBadgeCode = (TextView) rootView;

    return new ItemReservedBadgeBinding((TextView) rootView, tvReservedBadgeCode);
  }
}

/*
 * Holds the three TextViews of the item_folder layout, a count, an icon and a name, under a
 * LinearLayout root. The inflate overloads inflate the layout without attaching it and pass the
 * root to bind. bind looks up each child in order and throws on the first missing id. There is no
 * field for the card itself, and the root is cast only when the binding is built.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemFolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvFolderCount;

  /**
   * The icon is a TextView, not an ImageView, so a view of another type under this id makes bind
   * throw ClassCastException.
   */
  @NonNull
  public final TextView tvFolderIcon;

  @NonNull
  public final TextView tvFolderName;

  private ItemFolderBinding(@NonNull LinearLayout rootView, @NonNull TextView tvFolderCount,
      @NonNull TextView tvFolderIcon, @NonNull TextView tvFolderName) {
    this.rootView = rootView;
    this.tvFolderCount = tvFolderCount;
    this.tvFolderIcon = tvFolderIcon;
    this.tvFolderName = tvFolderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.tvFolderCount;
      TextView tvFolderCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderCount == null) {
        break missingId;
      }

      id = R.id.tvFolderIcon;
      TextView tvFolderIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderIcon == null) {
        break missingId;
      }

      id = R.id.tvFolderName;
      TextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderName == null) {
        break missingId;
      }

      // The cast runs only after all three lookups succeed, so a missing child is reported before
      // a wrong root type would be.
      return new ItemFolderBinding((LinearLayout) rootView, tvFolderCount, tvFolderIcon,
          tvFolderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

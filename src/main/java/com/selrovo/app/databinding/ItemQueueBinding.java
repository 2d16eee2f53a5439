/*
 * Gives typed access to the delete button and the three text views of the item_queue layout, whose
 * root is a LinearLayout. The inflate overloads create the layout and pass its root to bind. bind
 * finds each child by ID in a fixed order and builds the binding only if all four are found. A
 * missing child ends the search and throws NullPointerException carrying that child's resource
 * name.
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

public final class ItemQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnQueueDelete;

  @NonNull
  public final TextView tvQueuePos;

  @NonNull
  public final TextView tvQueueSinger;

  @NonNull
  public final TextView tvQueueTitle;

  private ItemQueueBinding(@NonNull LinearLayout rootView, @NonNull Button btnQueueDelete,
      @NonNull TextView tvQueuePos, @NonNull TextView tvQueueSinger,
      @NonNull TextView tvQueueTitle) {
    this.rootView = rootView;
    this.btnQueueDelete = btnQueueDelete;
    this.tvQueuePos = tvQueuePos;
    this.tvQueueSinger = tvQueueSinger;
    this.tvQueueTitle = tvQueueTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_queue, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so parent must then be non-null or this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQueueBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the order delete button, position, singer, title. The first one that
    // returns null ends the search, so only one missing ID is reported even if several are absent.
    missingId: {
      id = R.id.btnQueueDelete;
      Button btnQueueDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnQueueDelete == null) {
        break missingId;
      }

      id = R.id.tvQueuePos;
      TextView tvQueuePos = ViewBindings.findChildViewById(rootView, id);
      if (tvQueuePos == null) {
        break missingId;
      }

      id = R.id.tvQueueSinger;
      TextView tvQueueSinger = ViewBindings.findChildViewById(rootView, id);
      if (tvQueueSinger == null) {
        break missingId;
      }

      id = R.id.tvQueueTitle;
      TextView tvQueueTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvQueueTitle == null) {
        break missingId;
      }

      return new ItemQueueBinding((LinearLayout) rootView, btnQueueDelete, tvQueuePos,
          tvQueueSinger, tvQueueTitle);
    }
    // getResourceName turns the int ID into its full resource name so the message is readable. It
    // throws Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

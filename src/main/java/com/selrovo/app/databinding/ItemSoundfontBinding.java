/*
 * Wraps the item_soundfont layout: a LinearLayout root holding a radio button and four text views
 * for badge, description, name and size. The inflate overloads build the layout and pass the root
 * to bind. bind finds each child by ID and returns a binding only if all are present. A missing
 * child stops the search and throws NullPointerException with that child's resource name.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemSoundfontBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not a separate child: it is the root view itself, so this field and getRoot() return the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout layoutSoundFontItem;

  @NonNull
  public final RadioButton rbSoundFontSelected;

  @NonNull
  public final TextView tvSoundFontBadge;

  @NonNull
  public final TextView tvSoundFontDesc;

  @NonNull
  public final TextView tvSoundFontName;

  @NonNull
  public final TextView tvSoundFontSize;

  private ItemSoundfontBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutSoundFontItem, @NonNull RadioButton rbSoundFontSelected,
      @NonNull TextView tvSoundFontBadge, @NonNull TextView tvSoundFontDesc,
      @NonNull TextView tvSoundFontName, @NonNull TextView tvSoundFontSize) {
    this.rootView = rootView;
    this.layoutSoundFontItem = layoutSoundFontItem;
    this.rbSoundFontSelected = rbSoundFontSelected;
    this.tvSoundFontBadge = tvSoundFontBadge;
    this.tvSoundFontDesc = tvSoundFontDesc;
    this.tvSoundFontName = tvSoundFontName;
    this.tvSoundFontSize = tvSoundFontSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSoundfontBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSoundfontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_soundfont, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSoundfontBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from the root without a lookup, so it can never be reported as missing. A root that
      // is not a LinearLayout fails here with ClassCastException before id is ever assigned.
      LinearLayout layoutSoundFontItem = (LinearLayout) rootView;

      // From here each lookup sets id first, so a null result leaves the missing ID for the error
      // message after the block.
      id = R.id.rbSoundFontSelected;
      RadioButton rbSoundFontSelected = ViewBindings.findChildViewById(rootView, id);
      if (rbSoundFontSelected == null) {
        break missingId;
      }

      id = R.id.tvSoundFontBadge;
      TextView tvSoundFontBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundFontBadge == null) {
        break missingId;
      }

      id = R.id.tvSoundFontDesc;
      TextView tvSoundFontDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundFontDesc == null) {
        break missingId;
      }

      id = R.id.tvSoundFontName;
      TextView tvSoundFontName = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundFontName == null) {
        break missingId;
      }

      id = R.id.tvSoundFontSize;
      TextView tvSoundFontSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundFontSize == null) {
        break missingId;
      }

      return new ItemSoundfontBinding((LinearLayout) rootView, layoutSoundFontItem,
          rbSoundFontSelected, tvSoundFontBadge, tvSoundFontDesc, tvSoundFontName, tvSoundFontSize);
    }
    // id holds the ID of the first lookup that returned null, and its resource name goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

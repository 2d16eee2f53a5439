/*
 * Gives typed access to the views of the item_cinenova_continue layout: a backdrop image, a
 * progress bar and three text views under a LinearLayout root. Both inflate overloads inflate the
 * layout and pass the new root to bind. Since the constructor is private, bind is the only place
 * an instance is built. bind finds each required child once, in a fixed order, and throws on the
 * first one absent, so every field of a returned binding is set. layoutContinueCard and the root
 * refer to the same LinearLayout.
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

public final class ItemCinenovaContinueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivContinueBackdrop;

  @NonNull
  public final LinearLayout layoutContinueCard;

  @NonNull
  public final ProgressBar pbContinueProgress;

  @NonNull
  public final TextView tvContinueBadge;

  @NonNull
  public final TextView tvContinueSubtitle;

  @NonNull
  public final TextView tvContinueTitle;

  private ItemCinenovaContinueBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivContinueBackdrop, @NonNull LinearLayout layoutContinueCard,
      @NonNull ProgressBar pbContinueProgress, @NonNull TextView tvContinueBadge,
      @NonNull TextView tvContinueSubtitle, @NonNull TextView tvContinueTitle) {
    this.rootView = rootView;
    this.ivContinueBackdrop = ivContinueBackdrop;
    this.layoutContinueCard = layoutContinueCard;
    this.pbContinueProgress = pbContinueProgress;
    this.tvContinueBadge = tvContinueBadge;
    this.tvContinueSubtitle = tvContinueSubtitle;
    this.tvContinueTitle = tvContinueTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCinenovaContinueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCinenovaContinueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater would return the parent rather
    // than the inflated item, and bind would search the wrong view. The parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.item_cinenova_continue, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this call throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCinenovaContinueBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.ivContinueBackdrop;
      ImageView ivContinueBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivContinueBackdrop == null) {
        break missingId;
      }

      // No lookup for the card: it is the root itself, and this cast throws ClassCastException if
      // the layout's root is not a LinearLayout.
      LinearLayout layoutContinueCard = (LinearLayout) rootView;

      id = R.id.pbContinueProgress;
      ProgressBar pbContinueProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbContinueProgress == null) {
        break missingId;
      }

      id = R.id.tvContinueBadge;
      TextView tvContinueBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvContinueBadge == null) {
        break missingId;
      }

      id = R.id.tvContinueSubtitle;
      TextView tvContinueSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContinueSubtitle == null) {
        break missingId;
      }

      // The order of checks decides the message: if tvContinueBadge and tvContinueTitle are both
      // absent, the exception names tvContinueBadge, which is checked first.
      id = R.id.tvContinueTitle;
      TextView tvContinueTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContinueTitle == null) {
        break missingId;
      }

      return new ItemCinenovaContinueBinding((LinearLayout) rootView, ivContinueBackdrop,
          layoutContinueCard, pbContinueProgress, tvContinueBadge, tvContinueSubtitle,
          tvContinueTitle);
    }
    // A name such as "com.selrovo.app:id/tvContinueTitle" identifies the view that ended the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

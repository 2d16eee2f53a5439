/*
 * Binds the queue dialog layout to final fields: a LinearLayout root with two Buttons, a
 * RecyclerView and two TextViews. inflate creates the tree from R.layout.dialog_queue and passes
 * its root to bind. bind finds the five children by id, one after another. It returns a binding
 * only when all five are present; otherwise it throws, naming the first id it could not find.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Views are stored once at bind time; binding a new tree needs a new instance, since the fields
 * are final.
 */
public final class DialogQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClearAllQueue;

  @NonNull
  public final Button btnCloseQueue;

  @NonNull
  public final RecyclerView rvQueueList;

  /**
   * Looked up like the others, so it must exist in the layout whether or not it is currently
   * visible.
   */
  @NonNull
  public final TextView tvQueueEmptyMsg;

  @NonNull
  public final TextView tvQueueTitleHeader;

  private DialogQueueBinding(@NonNull LinearLayout rootView, @NonNull Button btnClearAllQueue,
      @NonNull Button btnCloseQueue, @NonNull RecyclerView rvQueueList,
      @NonNull TextView tvQueueEmptyMsg, @NonNull TextView tvQueueTitleHeader) {
    this.rootView = rootView;
    this.btnClearAllQueue = btnClearAllQueue;
    this.btnCloseQueue = btnCloseQueue;
    this.rvQueueList = rvQueueList;
    this.tvQueueEmptyMsg = tvQueueEmptyMsg;
    this.tvQueueTitleHeader = tvQueueTitleHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the queue root rather than the parent; a given parent only
    // supplies layout params here.
    View root = inflater.inflate(R.layout.dialog_queue, parent, false);
    // addView runs after inflation, so with a null parent this line throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQueueBinding bind(@NonNull View rootView) {
    int id;
    // Five lookups run in a fixed order. For example, if only rvQueueList were missing, the two
    // button checks pass, the third breaks, and id holds R.id.rvQueueList.
    missingId: {
      id = R.id.btnClearAllQueue;
      Button btnClearAllQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAllQueue == null) {
        break missingId;
      }

      id = R.id.btnCloseQueue;
      Button btnCloseQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseQueue == null) {
        break missingId;
      }

      id = R.id.rvQueueList;
      RecyclerView rvQueueList = ViewBindings.findChildViewById(rootView, id);
      if (rvQueueList == null) {
        break missingId;
      }

      id = R.id.tvQueueEmptyMsg;
      TextView tvQueueEmptyMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvQueueEmptyMsg == null) {
        break missingId;
      }

      id = R.id.tvQueueTitleHeader;
      TextView tvQueueTitleHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvQueueTitleHeader == null) {
        break missingId;
      }

      // ClassCastException if the layout's top view is not a LinearLayout.
      return new DialogQueueBinding((LinearLayout) rootView, btnClearAllQueue, btnCloseQueue,
          rvQueueList, tvQueueEmptyMsg, tvQueueTitleHeader);
    }
    // getResourceName turns the numeric id into a readable name, e.g.
    // "com.selrovo.app:id/btnCloseQueue".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

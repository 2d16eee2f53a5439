/*
 * Binds the keypad dialog layout to typed fields. inflate builds the view tree from
 * R.layout.dialog_keypad and passes its root to bind, which looks up each required child by id.
 * The private constructor then stores the nineteen buttons, two linear layouts and the root.
 * Callers either inflate through this class or hand an already inflated root to bind. Either way
 * every field is non-null once an instance exists, because bind throws instead of returning a
 * partial binding. The root is a FrameLayout that also serves as layoutKeypadOverlay, so those two
 * references point at one view.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Holds direct references to the dialog's views so callers need no repeated lookups; instances
 * come only from bind, since the constructor is private.
 */
public final class DialogKeypadBinding implements ViewBinding {
  /**
   * Top of the inflated tree, returned by getRoot; the casts in bind require it to be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnCloseKeypad;

  @NonNull
  public final AppCompatButton btnDockCenter;

  @NonNull
  public final AppCompatButton btnDockLeft;

  @NonNull
  public final AppCompatButton btnDockRight;

  /**
   * btnKey0 through btnKey9 are separate fields, one per button, and bind finds each by its own id
   * in ascending order.
   */
  @NonNull
  public final AppCompatButton btnKey0;

  @NonNull
  public final AppCompatButton btnKey1;

  @NonNull
  public final AppCompatButton btnKey2;

  @NonNull
  public final AppCompatButton btnKey3;

  @NonNull
  public final AppCompatButton btnKey4;

  @NonNull
  public final AppCompatButton btnKey5;

  @NonNull
  public final AppCompatButton btnKey6;

  @NonNull
  public final AppCompatButton btnKey7;

  @NonNull
  public final AppCompatButton btnKey8;

  @NonNull
  public final AppCompatButton btnKey9;

  @NonNull
  public final AppCompatButton btnKeyClear;

  @NonNull
  public final AppCompatButton btnKeyDel;

  @NonNull
  public final AppCompatButton btnKeypad1stReserve;

  @NonNull
  public final AppCompatButton btnKeypadPlay;

  @NonNull
  public final AppCompatButton btnKeypadReserve;

  @NonNull
  public final LinearLayout layoutKeypadHeader;

  /**
   * Same object as rootView: bind assigns it from the root by a cast rather than by an id lookup.
   */
  @NonNull
  public final FrameLayout layoutKeypadOverlay;

  @NonNull
  public final LinearLayout layoutKeypadRoot;

  private DialogKeypadBinding(@NonNull FrameLayout rootView, @NonNull AppCompatButton btnCloseKeypad,
      @NonNull AppCompatButton btnDockCenter, @NonNull AppCompatButton btnDockLeft,
      @NonNull AppCompatButton btnDockRight, @NonNull AppCompatButton btnKey0,
      @NonNull AppCompatButton btnKey1, @NonNull AppCompatButton btnKey2,
      @NonNull AppCompatButton btnKey3, @NonNull AppCompatButton btnKey4,
      @NonNull AppCompatButton btnKey5, @NonNull AppCompatButton btnKey6,
      @NonNull AppCompatButton btnKey7, @NonNull AppCompatButton btnKey8,
      @NonNull AppCompatButton btnKey9, @NonNull AppCompatButton btnKeyClear,
      @NonNull AppCompatButton btnKeyDel, @NonNull AppCompatButton btnKeypad1stReserve,
      @NonNull AppCompatButton btnKeypadPlay, @NonNull AppCompatButton btnKeypadReserve,
      @NonNull LinearLayout layoutKeypadHeader, @NonNull FrameLayout layoutKeypadOverlay,
      @NonNull LinearLayout layoutKeypadRoot) {
    this.rootView = rootView;
    this.btnCloseKeypad = btnCloseKeypad;
    this.btnDockCenter = btnDockCenter;
    this.btnDockLeft = btnDockLeft;
    this.btnDockRight = btnDockRight;
    this.btnKey0 = btnKey0;
    this.btnKey1 = btnKey1;
    this.btnKey2 = btnKey2;
    this.btnKey3 = btnKey3;
    this.btnKey4 = btnKey4;
    this.btnKey5 = btnKey5;
    this.btnKey6 = btnKey6;
    this.btnKey7 = btnKey7;
    this.btnKey8 = btnKey8;
    this.btnKey9 = btnKey9;
    this.btnKeyClear = btnKeyClear;
    this.btnKeyDel = btnKeyDel;
    this.btnKeypad1stReserve = btnKeypad1stReserve;
    this.btnKeypadPlay = btnKeypadPlay;
    this.btnKeypadReserve = btnKeypadReserve;
    this.layoutKeypadHeader = layoutKeypadHeader;
    this.layoutKeypadOverlay = layoutKeypadOverlay;
    this.layoutKeypadRoot = layoutKeypadRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The FrameLayout root is the view to hand to a dialog or container as its content.
    return rootView;
  }

  @NonNull
  public static DialogKeypadBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, inflate cannot apply the root's parent-dependent layout attributes, and the
    // view is left unattached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching and adds the view afterwards only when asked; attachToParent true
   * with a null parent fails at parent.addView with a NullPointerException.
   */
  @NonNull
  public static DialogKeypadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the dialog's own root rather than parent, which is the view
    // bind needs; a given parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.dialog_keypad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required views in a fixed order and stops at the first one missing, so a view tree
   * from a different layout yields an exception rather than a binding with null fields.
   */
  @NonNull
  public static DialogKeypadBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value, the id of the lookup that came back
    // null, survives the break.
    int id;
    // Labeled block: any break jumps past the return to the throw below, so the return is reached
    // only when all lookups succeed.
    missingId: {
      id = R.id.btnCloseKeypad;
      // findChildViewById searches below the root. If both btnCloseKeypad and btnKey3 were absent,
      // only btnCloseKeypad would be reported, since it is checked first.
      AppCompatButton btnCloseKeypad = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseKeypad == null) {
        break missingId;
      }

      id = R.id.btnDockCenter;
      AppCompatButton btnDockCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnDockCenter == null) {
        break missingId;
      }

      id = R.id.btnDockLeft;
      AppCompatButton btnDockLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnDockLeft == null) {
        break missingId;
      }

      id = R.id.btnDockRight;
      AppCompatButton btnDockRight = ViewBindings.findChildViewById(rootView, id);
      if (btnDockRight == null) {
        break missingId;
      }

      id = R.id.btnKey0;
      AppCompatButton btnKey0 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey0 == null) {
        break missingId;
      }

      id = R.id.btnKey1;
      AppCompatButton btnKey1 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey1 == null) {
        break missingId;
      }

      id = R.id.btnKey2;
      AppCompatButton btnKey2 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey2 == null) {
        break missingId;
      }

      id = R.id.btnKey3;
      AppCompatButton btnKey3 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey3 == null) {
        break missingId;
      }

      id = R.id.btnKey4;
      AppCompatButton btnKey4 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey4 == null) {
        break missingId;
      }

      id = R.id.btnKey5;
      AppCompatButton btnKey5 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey5 == null) {
        break missingId;
      }

      id = R.id.btnKey6;
      AppCompatButton btnKey6 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey6 == null) {
        break missingId;
      }

      id = R.id.btnKey7;
      AppCompatButton btnKey7 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey7 == null) {
        break missingId;
      }

      id = R.id.btnKey8;
      AppCompatButton btnKey8 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey8 == null) {
        break missingId;
      }

      id = R.id.btnKey9;
      AppCompatButton btnKey9 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey9 == null) {
        break missingId;
      }

      id = R.id.btnKeyClear;
      AppCompatButton btnKeyClear = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyClear == null) {
        break missingId;
      }

      id = R.id.btnKeyDel;
      AppCompatButton btnKeyDel = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyDel == null) {
        break missingId;
      }

      id = R.id.btnKeypad1stReserve;
      AppCompatButton btnKeypad1stReserve = ViewBindings.findChildViewById(rootView, id);
      if (btnKeypad1stReserve == null) {
        break missingId;
      }

      id = R.id.btnKeypadPlay;
      AppCompatButton btnKeypadPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnKeypadPlay == null) {
        break missingId;
      }

      id = R.id.btnKeypadReserve;
      AppCompatButton btnKeypadReserve = ViewBindings.findChildViewById(rootView, id);
      if (btnKeypadReserve == null) {
        break missingId;
      }

      id = R.id.layoutKeypadHeader;
      LinearLayout layoutKeypadHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutKeypadHeader == null) {
        break missingId;
      }

      // No lookup and no null check here, because the overlay is the root itself; the cast throws
      // ClassCastException if the root is not a FrameLayout.
      FrameLayout layoutKeypadOverlay = (FrameLayout) rootView;

      id = R.id.layoutKeypadRoot;
      LinearLayout layoutKeypadRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutKeypadRoot == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument; it is the same object just stored in
      // layoutKeypadOverlay.
      return new DialogKeypadBinding((FrameLayout) rootView, btnCloseKeypad, btnDockCenter,
          btnDockLeft, btnDockRight, btnKey0, btnKey1, btnKey2, btnKey3, btnKey4, btnKey5, btnKey6,
          btnKey7, btnKey8, btnKey9, btnKeyClear, btnKeyDel, btnKeypad1stReserve, btnKeypadPlay,
          btnKeypadReserve, layoutKeypadHeader, layoutKeypadOverlay, layoutKeypadRoot);
    }
    // Reached only through a break. The id becomes its resource name for the message, e.g.
    // "Missing required view with ID: com.selrovo.app:id/btnKey5".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

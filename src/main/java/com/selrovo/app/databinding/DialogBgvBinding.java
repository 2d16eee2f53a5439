/*
 * Binds the dialog_bgv layout, whose root is a LinearLayout, to seventeen typed fields: nine
 * btn-prefixed controls, a progress row with its bar and two labels, a RecyclerView, an
 * empty-state label, a summary label and a current-selection label. inflate creates the views
 * without attaching them, optionally adds the root to a parent, and passes the root to bind. bind
 * resolves the ids in declaration order and either builds the binding with every field set or
 * throws naming the first id it could not find. Callers read the public final fields after
 * construction; none of them change for the life of the object.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class DialogBgvBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; the cast in bind guarantees it is a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The btn-prefixed fields are all typed as TextView, so click listeners and text are set through
   * the TextView API, not Button.
   */
  @NonNull
  public final TextView btnCloseBgv;

  @NonNull
  public final TextView btnCloseBgvFooter;

  @NonNull
  public final TextView btnFilter3D;

  @NonNull
  public final TextView btnFilterAll;

  @NonNull
  public final TextView btnFilterCustom;

  @NonNull
  public final TextView btnFilterMotion;

  @NonNull
  public final TextView btnFilterNature;

  @NonNull
  public final TextView btnImportCustomBgv;

  @NonNull
  public final TextView btnNextBgvQuick;

  @NonNull
  public final LinearLayout layoutBgvProgress;

  @NonNull
  public final ProgressBar pbBgvProgress;

  /**
   * Only the RecyclerView reference is held; any adapter or layout manager has to be attached by
   * the code using this binding.
   */
  @NonNull
  public final RecyclerView rvBgvVideos;

  @NonNull
  public final TextView tvBgvEmpty;

  @NonNull
  public final TextView tvBgvProgressBytes;

  @NonNull
  public final TextView tvBgvProgressTitle;

  @NonNull
  public final TextView tvBgvSummary;

  @NonNull
  public final TextView tvCurrentActiveBgv;

  /**
   * Only bind calls this, after confirming that each of the seventeen views exists, so no argument
   * can be null.
   */
  private DialogBgvBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCloseBgv,
      @NonNull TextView btnCloseBgvFooter, @NonNull TextView btnFilter3D,
      @NonNull TextView btnFilterAll, @NonNull TextView btnFilterCustom,
      @NonNull TextView btnFilterMotion, @NonNull TextView btnFilterNature,
      @NonNull TextView btnImportCustomBgv, @NonNull TextView btnNextBgvQuick,
      @NonNull LinearLayout layoutBgvProgress, @NonNull ProgressBar pbBgvProgress,
      @NonNull RecyclerView rvBgvVideos, @NonNull TextView tvBgvEmpty,
      @NonNull TextView tvBgvProgressBytes, @NonNull TextView tvBgvProgressTitle,
      @NonNull TextView tvBgvSummary, @NonNull TextView tvCurrentActiveBgv) {
    this.rootView = rootView;
    this.btnCloseBgv = btnCloseBgv;
    this.btnCloseBgvFooter = btnCloseBgvFooter;
    this.btnFilter3D = btnFilter3D;
    this.btnFilterAll = btnFilterAll;
    this.btnFilterCustom = btnFilterCustom;
    this.btnFilterMotion = btnFilterMotion;
    this.btnFilterNature = btnFilterNature;
    this.btnImportCustomBgv = btnImportCustomBgv;
    this.btnNextBgvQuick = btnNextBgvQuick;
    this.layoutBgvProgress = layoutBgvProgress;
    this.pbBgvProgress = pbBgvProgress;
    this.rvBgvVideos = rvBgvVideos;
    this.tvBgvEmpty = tvBgvEmpty;
    this.tvBgvProgressBytes = tvBgvProgressBytes;
    this.tvBgvProgressTitle = tvBgvProgressTitle;
    this.tvBgvSummary = tvBgvSummary;
    this.tvCurrentActiveBgv = tvCurrentActiveBgv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBgvBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is not attached and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBgvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lets the root's layout attributes be resolved, but attaching is deferred to the
    // explicit addView so the root is never added twice.
    View root = inflater.inflate(R.layout.dialog_bgv, parent, false);
    // When attachToParent is true, parent must be non-null, or the addView call fails.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every path ends in bind, so a layout missing any required view fails here instead of at a
    // later field access.
    return bind(root);
  }

  @NonNull
  public static DialogBgvBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on a missing view; id then names the view that was not found.
    int id;
    // A missing view exits the block with id still set to the id that failed. For example, with
    // btnFilterAll missing, the three ids before it resolve, id becomes R.id.btnFilterAll, and the
    // exception reports that name.
    missingId: {
      id = R.id.btnCloseBgv;
      TextView btnCloseBgv = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseBgv == null) {
        break missingId;
      }

      id = R.id.btnCloseBgvFooter;
      TextView btnCloseBgvFooter = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseBgvFooter == null) {
        break missingId;
      }

      id = R.id.btnFilter3D;
      TextView btnFilter3D = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter3D == null) {
        break missingId;
      }

      id = R.id.btnFilterAll;
      TextView btnFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterAll == null) {
        break missingId;
      }

      id = R.id.btnFilterCustom;
      TextView btnFilterCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterCustom == null) {
        break missingId;
      }

      id = R.id.btnFilterMotion;
      TextView btnFilterMotion = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterMotion == null) {
        break missingId;
      }

      id = R.id.btnFilterNature;
      TextView btnFilterNature = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterNature == null) {
        break missingId;
      }

      id = R.id.btnImportCustomBgv;
      TextView btnImportCustomBgv = ViewBindings.findChildViewById(rootView, id);
      if (btnImportCustomBgv == null) {
        break missingId;
      }

      id = R.id.btnNextBgvQuick;
      TextView btnNextBgvQuick = ViewBindings.findChildViewById(rootView, id);
      if (btnNextBgvQuick == null) {
        break missingId;
      }

      id = R.id.layoutBgvProgress;
      LinearLayout layoutBgvProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutBgvProgress == null) {
        break missingId;
      }

      id = R.id.pbBgvProgress;
      ProgressBar pbBgvProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbBgvProgress == null) {
        break missingId;
      }

      id = R.id.rvBgvVideos;
      RecyclerView rvBgvVideos = ViewBindings.findChildViewById(rootView, id);
      if (rvBgvVideos == null) {
        break missingId;
      }

      id = R.id.tvBgvEmpty;
      TextView tvBgvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvBgvEmpty == null) {
        break missingId;
      }

      id = R.id.tvBgvProgressBytes;
      TextView tvBgvProgressBytes = ViewBindings.findChildViewById(rootView, id);
      if (tvBgvProgressBytes == null) {
        break missingId;
      }

      id = R.id.tvBgvProgressTitle;
      TextView tvBgvProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBgvProgressTitle == null) {
        break missingId;
      }

      id = R.id.tvBgvSummary;
      TextView tvBgvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvBgvSummary == null) {
        break missingId;
      }

      id = R.id.tvCurrentActiveBgv;
      TextView tvCurrentActiveBgv = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentActiveBgv == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned a view; the cast throws
      // ClassCastException if the root is some other view type.
      return new DialogBgvBinding((LinearLayout) rootView, btnCloseBgv, btnCloseBgvFooter,
          btnFilter3D, btnFilterAll, btnFilterCustom, btnFilterMotion, btnFilterNature,
          btnImportCustomBgv, btnNextBgvQuick, layoutBgvProgress, pbBgvProgress, rvBgvVideos,
          tvBgvEmpty, tvBgvProgressBytes, tvBgvProgressTitle, tvBgvSummary, tvCurrentActiveBgv);
    }
    // Translates the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a null result, so callers never have to null-check the binding or any
    // of its fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

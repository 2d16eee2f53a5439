/*
 * Gives typed access to the views of the activity_splash_downloader layout. Both inflate overloads
 * inflate the layout without attaching it, optionally add the root to a parent, and then hand the
 * root to bind. bind looks up each of the fifteen child views by id and returns a binding only
 * when all of them are present; otherwise it throws a NullPointerException naming the first one
 * missing. The instance is immutable: every field is final and getRoot returns the same
 * ConstraintLayout the views were found under.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ActivitySplashDownloaderBinding implements ViewBinding {
  /**
   * Root the other views were found under; it is private and reached through getRoot, which is how
   * ViewBinding callers obtain the view to display.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout frameLogo;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivLogoGlow;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final LinearLayout layoutCenter;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAppSubtitle;

  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvPercentage;

  @NonNull
  public final TextView tvServerStatus;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final View viewServerIndicator;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ActivitySplashDownloaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout frameLogo, @NonNull ImageView ivBackground, @NonNull ImageView ivLogo,
      @NonNull ImageView ivLogoGlow, @NonNull LinearLayout layoutBottom,
      @NonNull LinearLayout layoutCenter, @NonNull ProgressBar progressBar,
      @NonNull TextView tvAppSubtitle, @NonNull TextView tvAppTitle, @NonNull TextView tvDetail,
      @NonNull TextView tvPercentage, @NonNull TextView tvServerStatus, @NonNull TextView tvStatus,
      @NonNull TextView tvTip, @NonNull View viewServerIndicator) {
    this.rootView = rootView;
    this.frameLogo = frameLogo;
    this.ivBackground = ivBackground;
    this.ivLogo = ivLogo;
    this.ivLogoGlow = ivLogoGlow;
    this.layoutBottom = layoutBottom;
    this.layoutCenter = layoutCenter;
    this.progressBar = progressBar;
    this.tvAppSubtitle = tvAppSubtitle;
    this.tvAppTitle = tvAppTitle;
    this.tvDetail = tvDetail;
    this.tvPercentage = tvPercentage;
    this.tvServerStatus = tvServerStatus;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
    this.viewServerIndicator = viewServerIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a parent and is not attached; the
   * caller places it, e.g. with setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivitySplashDownloaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to build layout params for the root. attachToParent true requires a
   * non-null parent.
   */
  @NonNull
  public static ActivitySplashDownloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the root is added at most once, by the addView below,
    // whichever value attachToParent has.
    View root = inflater.inflate(R.layout.activity_splash_downloader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both the attached and detached paths go through the same checks in bind.
    return bind(root);
  }

  /**
   * Accepts a view already inflated from this layout; rootView itself must be a ConstraintLayout,
   * or the cast before the return throws ClassCastException.
   */
  @NonNull
  public static ActivitySplashDownloaderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on a missing view; id then names the view that was not found.
    int id;
    // The return at the end of this block is reached only when all fifteen lookups succeed. For
    // example, if ivLogo is absent, frameLogo and ivBackground are found, id becomes R.id.ivLogo,
    // that lookup returns null, and control jumps past the block with that id.
    missingId: {
      id = R.id.frameLogo;
      FrameLayout frameLogo = ViewBindings.findChildViewById(rootView, id);
      if (frameLogo == null) {
        break missingId;
      }

      id = R.id.ivBackground;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.ivLogoGlow;
      ImageView ivLogoGlow = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoGlow == null) {
        break missingId;
      }

      id = R.id.layoutBottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.layoutCenter;
      LinearLayout layoutCenter = ViewBindings.findChildViewById(rootView, id);
      if (layoutCenter == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvAppSubtitle;
      TextView tvAppSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppSubtitle == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvPercentage;
      TextView tvPercentage = ViewBindings.findChildViewById(rootView, id);
      if (tvPercentage == null) {
        break missingId;
      }

      id = R.id.tvServerStatus;
      TextView tvServerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerStatus == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      id = R.id.viewServerIndicator;
      View viewServerIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewServerIndicator == null) {
        break missingId;
      }

      // Lookup order matches the field order, so only the first missing view is reported even when
      // several are absent.
      return new ActivitySplashDownloaderBinding((ConstraintLayout) rootView, frameLogo,
          ivBackground, ivLogo, ivLogoGlow, layoutBottom, layoutCenter, progressBar,
          tvAppSubtitle, tvAppTitle, tvDetail, tvPercentage, tvServerStatus, tvStatus, tvTip,
          viewServerIndicator);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a returned binding never holds a null view, which matches the @NonNull
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the movie player dialog layout to final fields: a RelativeLayout root with a close Button,
 * a ProgressBar and a WebView. inflate builds the tree from R.layout.dialog_movie_player and calls
 * bind. bind finds the three children in order and throws a NullPointerException naming the first
 * missing id.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class DialogMoviePlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnCloseMoviePlayer;

  @NonNull
  public final ProgressBar pbMoviePlayerLoading;

  /**
   * Only the view reference is held; loading content and configuring the WebView are left to
   * whoever uses the binding.
   */
  @NonNull
  public final WebView wvMovieEmbed;

  private DialogMoviePlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnCloseMoviePlayer, @NonNull ProgressBar pbMoviePlayerLoading,
      @NonNull WebView wvMovieEmbed) {
    this.rootView = rootView;
    this.btnCloseMoviePlayer = btnCloseMoviePlayer;
    this.pbMoviePlayerLoading = pbMoviePlayerLoading;
    this.wvMovieEmbed = wvMovieEmbed;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMoviePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since addView is called on it directly after
   * inflation.
   */
  @NonNull
  public static DialogMoviePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_movie_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMoviePlayerBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is btnCloseMoviePlayer, pbMoviePlayerLoading, wvMovieEmbed; if the last two
    // were missing, the message would name pbMoviePlayerLoading.
    missingId: {
      id = R.id.btnCloseMoviePlayer;
      Button btnCloseMoviePlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseMoviePlayer == null) {
        break missingId;
      }

      id = R.id.pbMoviePlayerLoading;
      ProgressBar pbMoviePlayerLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbMoviePlayerLoading == null) {
        break missingId;
      }

      id = R.id.wvMovieEmbed;
      WebView wvMovieEmbed = ViewBindings.findChildViewById(rootView, id);
      if (wvMovieEmbed == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top view is not a RelativeLayout.
      return new DialogMoviePlayerBinding((RelativeLayout) rootView, btnCloseMoviePlayer,
          pbMoviePlayerLoading, wvMovieEmbed);
    }
    // Reached only after a break; id still holds the failing lookup's value, which getResourceName
    // turns into package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_cinema layout: a LinearLayout root plus seven child views, namely a Button, an
 * EditText, a LinearLayout for chips, a RecyclerView and three labels. inflate creates the views
 * without attaching them, adds the root to the parent only when asked, and then calls bind. bind
 * finds each child by id in declaration order, and a missing one ends the lookup with a
 * NullPointerException that names it. After construction the fields are final and only expose the
 * views.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class DialogCinemaBinding implements ViewBinding {
  /**
   * Returned by getRoot as the view to show, for example as a dialog's content view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCloseCinema;

  @NonNull
  public final EditText etCinemaSearch;

  /**
   * Held as a plain LinearLayout, so any chip views have to be added to it by the caller.
   */
  @NonNull
  public final LinearLayout layoutCinemaChips;

  @NonNull
  public final RecyclerView rvCinemaList;

  @NonNull
  public final TextView tvCinemaLoading;

  @NonNull
  public final TextView tvCinemaSubtitle;

  @NonNull
  public final TextView tvCinemaTitle;

  /**
   * Reachable only from bind, once all seven lookups have succeeded.
   */
  private DialogCinemaBinding(@NonNull LinearLayout rootView, @NonNull Button btnCloseCinema,
      @NonNull EditText etCinemaSearch, @NonNull LinearLayout layoutCinemaChips,
      @NonNull RecyclerView rvCinemaList, @NonNull TextView tvCinemaLoading,
      @NonNull TextView tvCinemaSubtitle, @NonNull TextView tvCinemaTitle) {
    this.rootView = rootView;
    this.btnCloseCinema = btnCloseCinema;
    this.etCinemaSearch = etCinemaSearch;
    this.layoutCinemaChips = layoutCinemaChips;
    this.rvCinemaList = rvCinemaList;
    this.tvCinemaLoading = tvCinemaLoading;
    this.tvCinemaSubtitle = tvCinemaSubtitle;
    this.tvCinemaTitle = tvCinemaTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCinemaBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment; the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCinemaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by the addView below rather than by the inflater, so the root is added
    // once at most; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_cinema, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCinemaBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on a missing view; id then names the view that was not found.
    int id;
    // If etCinemaSearch were missing, btnCloseCinema would be found, id would become
    // R.id.etCinemaSearch, and the break would carry that id to the exception below.
    missingId: {
      id = R.id.btnCloseCinema;
      Button btnCloseCinema = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseCinema == null) {
        break missingId;
      }

      id = R.id.etCinemaSearch;
      EditText etCinemaSearch = ViewBindings.findChildViewById(rootView, id);
      if (etCinemaSearch == null) {
        break missingId;
      }

      id = R.id.layoutCinemaChips;
      LinearLayout layoutCinemaChips = ViewBindings.findChildViewById(rootView, id);
      if (layoutCinemaChips == null) {
        break missingId;
      }

      id = R.id.rvCinemaList;
      RecyclerView rvCinemaList = ViewBindings.findChildViewById(rootView, id);
      if (rvCinemaList == null) {
        break missingId;
      }

      id = R.id.tvCinemaLoading;
      TextView tvCinemaLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvCinemaLoading == null) {
        break missingId;
      }

      id = R.id.tvCinemaSubtitle;
      TextView tvCinemaSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCinemaSubtitle == null) {
        break missingId;
      }

      id = R.id.tvCinemaTitle;
      TextView tvCinemaTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCinemaTitle == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout.
      return new DialogCinemaBinding((LinearLayout) rootView, btnCloseCinema, etCinemaSearch,
          layoutCinemaChips, rvCinemaList, tvCinemaLoading, tvCinemaSubtitle, tvCinemaTitle);
    }
    // The message uses the id's resource name, so the missing view can be identified directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

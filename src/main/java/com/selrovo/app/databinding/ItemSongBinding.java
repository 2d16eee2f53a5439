/*
 * Holds the seven child views of the item_song layout, a LinearLayout root. Three text views show
 * code, singer and title, and four views sit under the download, favorite, play and reserve IDs.
 * Both inflate overloads create the layout and forward the root to bind. bind looks up each child
 * by ID in declaration order and constructs the binding only when all seven exist. The first
 * absent child aborts with a NullPointerException whose message names its resource.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

public final class ItemSongBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain TextView, while play and reserve are AppCompatButton. The declared type must
   * match the view in the layout or be a supertype of it, because findChildViewById returns it
   * through a generic cast that fails with ClassCastException on a mismatch.
   */
  @NonNull
  public final TextView btnItemDownload;

  @NonNull
  public final TextView btnItemFavorite;

  @NonNull
  public final AppCompatButton btnItemPlay;

  @NonNull
  public final AppCompatButton btnItemReserve;

  @NonNull
  public final TextView tvSongCode;

  @NonNull
  public final TextView tvSongSinger;

  @NonNull
  public final TextView tvSongTitle;

  private ItemSongBinding(@NonNull LinearLayout rootView, @NonNull TextView btnItemDownload,
      @NonNull TextView btnItemFavorite, @NonNull AppCompatButton btnItemPlay,
      @NonNull AppCompatButton btnItemReserve, @NonNull TextView tvSongCode,
      @NonNull TextView tvSongSinger, @NonNull TextView tvSongTitle) {
    this.rootView = rootView;
    this.btnItemDownload = btnItemDownload;
    this.btnItemFavorite = btnItemFavorite;
    this.btnItemPlay = btnItemPlay;
    this.btnItemReserve = btnItemReserve;
    this.tvSongCode = tvSongCode;
    this.tvSongSinger = tvSongSinger;
    this.tvSongTitle = tvSongTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_song, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSongBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run through the download, favorite, play, reserve, code, singer and title IDs. id is
    // updated before each one, so on a null result it names the view that was missing.
    missingId: {
      id = R.id.btnItemDownload;
      TextView btnItemDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnItemDownload == null) {
        break missingId;
      }

      id = R.id.btnItemFavorite;
      TextView btnItemFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnItemFavorite == null) {
        break missingId;
      }

      id = R.id.btnItemPlay;
      AppCompatButton btnItemPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnItemPlay == null) {
        break missingId;
      }

      id = R.id.btnItemReserve;
      AppCompatButton btnItemReserve = ViewBindings.findChildViewById(rootView, id);
      if (btnItemReserve == null) {
        break missingId;
      }

      id = R.id.tvSongCode;
      TextView tvSongCode = ViewBindings.findChildViewById(rootView, id);
      if (tvSongCode == null) {
        break missingId;
      }

      id = R.id.tvSongSinger;
      TextView tvSongSinger = ViewBindings.findChildViewById(rootView, id);
      if (tvSongSinger == null) {
        break missingId;
      }

      id = R.id.tvSongTitle;
      TextView tvSongTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSongTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The root cast fails with ClassCastException
      // if the layout's root is not a LinearLayout.
      return new ItemSongBinding((LinearLayout) rootView, btnItemDownload, btnItemFavorite,
          btnItemPlay, btnItemReserve, tvSongCode, tvSongSinger, tvSongTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the remote QR dialog layout to final fields: a LinearLayout root with three Buttons, an
 * ImageView and three TextViews. inflate produces the tree from R.layout.dialog_remote_qr and
 * passes it to bind, which checks the seven required children in field order. A binding is
 * returned only when every check passes. The first missing view ends the search and is reported by
 * resource name in a NullPointerException.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Pure view holder: it sets no text, image or listener, leaving all of that to its user.
 */
public final class DialogRemoteQrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCloseQr;

  @NonNull
  public final Button btnTabCloudWeb;

  @NonNull
  public final Button btnTabWifiApp;

  /**
   * Held as a plain ImageView; nothing here creates or sets the image it shows.
   */
  @NonNull
  public final ImageView ivQrCode;

  @NonNull
  public final TextView tvQrRoomPin;

  @NonNull
  public final TextView tvQrSubtitle;

  @NonNull
  public final TextView tvQrWebUrl;

  private DialogRemoteQrBinding(@NonNull LinearLayout rootView, @NonNull Button btnCloseQr,
      @NonNull Button btnTabCloudWeb, @NonNull Button btnTabWifiApp, @NonNull ImageView ivQrCode,
      @NonNull TextView tvQrRoomPin, @NonNull TextView tvQrSubtitle, @NonNull TextView tvQrWebUrl) {
    this.rootView = rootView;
    this.btnCloseQr = btnCloseQr;
    this.btnTabCloudWeb = btnTabCloudWeb;
    this.btnTabWifiApp = btnTabWifiApp;
    this.ivQrCode = ivQrCode;
    this.tvQrRoomPin = tvQrRoomPin;
    this.tvQrSubtitle = tvQrSubtitle;
    this.tvQrWebUrl = tvQrWebUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRemoteQrBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's parent-dependent layout attributes are not applied and the view
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRemoteQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return this layout's root, which bind requires, instead of the
    // parent.
    View root = inflater.inflate(R.layout.dialog_remote_qr, parent, false);
    // When true, parent must be non-null, because addView is called on it here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRemoteQrBinding bind(@NonNull View rootView) {
    int id;
    // Seven checks run in a fixed order. With tvQrRoomPin and tvQrWebUrl both absent, the fifth
    // check breaks first and the message names tvQrRoomPin.
    missingId: {
      id = R.id.btnCloseQr;
      Button btnCloseQr = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseQr == null) {
        break missingId;
      }

      id = R.id.btnTabCloudWeb;
      Button btnTabCloudWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnTabCloudWeb == null) {
        break missingId;
      }

      id = R.id.btnTabWifiApp;
      Button btnTabWifiApp = ViewBindings.findChildViewById(rootView, id);
      if (btnTabWifiApp == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.tvQrRoomPin;
      TextView tvQrRoomPin = ViewBindings.findChildViewById(rootView, id);
      if (tvQrRoomPin == null) {
        break missingId;
      }

      id = R.id.tvQrSubtitle;
      TextView tvQrSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvQrSubtitle == null) {
        break missingId;
      }

      id = R.id.tvQrWebUrl;
      TextView tvQrWebUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvQrWebUrl == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a LinearLayout.
      return new DialogRemoteQrBinding((LinearLayout) rootView, btnCloseQr, btnTabCloudWeb,
          btnTabWifiApp, ivQrCode, tvQrRoomPin, tvQrSubtitle, tvQrWebUrl);
    }
    // A layout mismatch is reported as a NullPointerException, e.g. "Missing required view with
    // ID: com.selrovo.app:id/ivQrCode".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

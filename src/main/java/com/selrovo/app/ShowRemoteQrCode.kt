/*
 * Shows the QR bitmap, or does nothing when the view is null.
 */
package com.selrovo.app

import android.graphics.Bitmap
import android.widget.ImageView

fun showRemoteQrCode(ivQrCode: ImageView?, qrBmp: Bitmap) {
    ivQrCode?.setImageBitmap(qrBmp)
}

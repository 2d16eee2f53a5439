/*
 * Makes a QR bitmap of size 512 for the URL, shows it on the main dispatcher, and prints any
 * exception instead of throwing it.
 */
package com.selrovo.app

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.renderRemoteQr(url: String, ivQrCode: ImageView?) {
    try {
        val qrBmp = generateQrBitmap(url, 512)
        withContext(Dispatchers.Main) {
            showRemoteQrCode(ivQrCode, qrBmp)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

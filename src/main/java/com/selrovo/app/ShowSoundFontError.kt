/*
 * Shows the exception message in a long toast, then re-enables the three buttons and hides the
 * progress layout so the user can try again.
 */
package com.selrovo.app

fun MainActivity.showSoundFontError(
    e: Exception,
    btnApply: android.widget.Button,
    btnCancel: android.widget.Button,
    btnClose: android.widget.Button,
    layoutProgress: android.widget.LinearLayout
) {
    android.widget.Toast.makeText(this, "Error: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    btnApply.isEnabled = true
    btnCancel.isEnabled = true
    btnClose.isEnabled = true
    layoutProgress.visibility = android.view.View.GONE
}

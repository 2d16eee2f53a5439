/*
 * Restores the download dialog after a failed SoundFont download: it shows a long toast,
 * re-enables the apply, cancel and close buttons, and hides the progress layout.
 */
package com.selrovo.app

import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import android.view.View

internal suspend fun soundFontDownloadError(
    activity: MainActivity,
    btnApply: Button,
    btnCancel: Button,
    btnClose: Button,
    layoutProgress: LinearLayout
) {
    Toast.makeText(activity, "Bigo ang pag-download ng SoundFont.", Toast.LENGTH_LONG).show()
    btnApply.isEnabled = true
    btnCancel.isEnabled = true
    btnClose.isEnabled = true
    layoutProgress.visibility = View.GONE
}

/*
 * Finishes one background-video download by clearing the adapter's downloading mark and hiding
 * progress; only on success does it reload the videos, play the new file and call onComplete.
 */
package com.selrovo.app

fun MainActivity.downloadSingleBgvComplete(
    adapter: com.selrovo.app.ui.BgvAdapter?,
    layoutProgress: android.view.View,
    success: Boolean,
    targetFile: java.io.File,
    item: com.selrovo.app.data.BgvItem,
    onComplete: () -> Unit
) {
    adapter?.setDownloading(null)
    layoutProgress.visibility = android.view.View.GONE

    if (success) {
        // When the external files directory is null, the internal filesDir is used instead.
        val targetDir = getExternalFilesDir(null) ?: filesDir
        bgManager.loadVideosFromDirectory(targetDir)
        bgManager.playSpecificVideo(targetFile)
        android.widget.Toast.makeText(
            this,
            "✅ Tapos na i-download at ginagamit na ang: ${item.name}!",
            android.widget.Toast.LENGTH_LONG
        ).show()
        onComplete()
    }
}

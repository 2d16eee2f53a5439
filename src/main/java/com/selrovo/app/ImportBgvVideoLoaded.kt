/*
 * Reloads background videos from targetDir, plays targetFile, shows a long toast with finalName,
 * then runs the optional import callback.
 */
package com.selrovo.app

import android.widget.Toast

import java.io.File

fun MainActivity.importBgvVideoLoaded(targetDir: File, targetFile: File, finalName: String) {
    bgManager.loadVideosFromDirectory(targetDir)
    bgManager.playSpecificVideo(targetFile)
    Toast.makeText(this, "✅ Na-import at ginagamit na ang: $finalName!", Toast.LENGTH_LONG).show()
    onCustomVideoImportedCallback?.invoke()
}

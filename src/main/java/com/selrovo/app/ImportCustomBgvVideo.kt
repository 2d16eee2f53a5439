/*
 * Copies a video chosen through a content URI into app storage under bgv/Custom, naming it from
 * the provider's display name, and then reports the result on the main thread. Only the result
 * callbacks switch to Main; the query and the copy run on the caller's dispatcher. Exceptions from
 * the query, the copy or either result callback are logged and passed to importBgvVideoFailed.
 */
package com.selrovo.app

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.importCustomBgvVideoCoroutine(uri: Uri) {
    try {
        var originalFileName: String? = null
        
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    originalFileName = cursor.getString(idx)
                }
            }
        }
        
        val fileName = if (!originalFileName.isNullOrBlank()) {
            val s = originalFileName!!.replace(" ", "_")
            // Spaces become underscores before the filter strips everything except letters,
            // digits, dot, underscore and hyphen, so "My Clip (1).MOV" becomes "My_Clip_1.MOV" and
            // then "My_Clip_1.MOV.mp4".
            s.replace(Regex("[^a-zA-Z0-9._-]"), "")
        } else {
            "custom_bgv_${System.currentTimeMillis()}.mp4"
        }
        
        // Ensure proper extension
        val validFileName = if (fileName.endsWith(".mp4", ignoreCase = true) || fileName.endsWith(".mkv", ignoreCase = true)) {
            fileName
        } else {
            "$fileName.mp4"
        }
        
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // filesDir is used, and that same root is handed to importBgvVideoLoaded.
        val cacheDir = getExternalFilesDir(null) ?: filesDir
        val customDir = File(File(cacheDir, "bgv"), "Custom")
        customDir.mkdirs()
        
        // A second import with the same cleaned name replaces the earlier file, since
        // FileOutputStream truncates it.
        val outFile = File(customDir, validFileName)
        
        // If the resolver gives no stream, nothing is written and the size check judges whatever
        // file already sits at outFile.
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        
        // The file must exceed 50000 bytes to count as loaded; anything smaller or missing is
        // reported as invalid.
        if (outFile.exists() && outFile.length() > 50000) {
            withContext(Dispatchers.Main) {
                importBgvVideoLoaded(cacheDir, outFile, validFileName)
            }
        } else {
            withContext(Dispatchers.Main) {
                importBgvVideoInvalid()
            }
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error importing custom background video", e)
        withContext(Dispatchers.Main) {
            importBgvVideoFailed(e)
        }
    }
}

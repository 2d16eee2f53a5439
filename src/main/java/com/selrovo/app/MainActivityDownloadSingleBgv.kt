/*
 * Downloads one BGV video over HTTP into a sibling ".part" file, switching to the main thread for
 * throttled progress updates, and renames the part file to the final name only if it grew past
 * 100000 bytes. Any exception is logged and shown as a snackbar whose "Log" action opens a dialog.
 * The part file is deleted whenever the download did not succeed. finishBgvDownload then always
 * runs on the main thread: it refreshes the adapter, hides the progress layout, and either hands
 * off to downloadSingleBgvComplete or shows a failure toast.
 */
package com.selrovo.app

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.selrovo.app.data.BgvItem
import com.selrovo.app.ui.BgvAdapter
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pang-download ng isang BGV video file gamit ang Coroutines (Kotlin Coroutines).
 * Nagsasagawa ng progressive streaming copy papunta sa isang .part file.
 */
internal suspend fun MainActivity.downloadSingleBgvFile(
    item: BgvItem,
    bgvDir: File,
    pbProgress: ProgressBar,
    tvBytes: TextView,
    adapter: BgvAdapter?,
    layoutProgress: View,
    onComplete: () -> Unit
) {
    val targetFile = item.getLocalFile(bgvDir)
    targetFile.parentFile?.mkdirs()
    // The part file sits in the same directory as the target, so the final step is a rename within
    // one folder.
    val tempPart = File(targetFile.parentFile, "${targetFile.name}.part")
    var success = false
    try {
        val url = URL(item.downloadUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.setRequestProperty("User-Agent", "SelroVo-Android")

        // Falls back to the item's recorded size when the server reports no length (-1) or zero.
        val totalBytes = if (conn.contentLengthLong > 0) conn.contentLengthLong else item.fileSize
        var downloadedBytes = 0L
        var lastUiUpdateTime = 0L

        conn.inputStream.use { `in` ->
            FileOutputStream(tempPart).use { out ->
                val buffer = ByteArray(32768)
                var bytesRead: Int
                while (`in`.read(buffer).also { bytesRead = it } != -1) {
                    out.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    val now = System.currentTimeMillis()
                    // Updates at most about once every 150 ms, plus once when the byte count
                    // equals the total so the bar can reach 100.
                    if (now - lastUiUpdateTime > 150 || downloadedBytes == totalBytes) {
                        // For example, 500000 of 2000000 bytes gives 25. With no known total, the
                        // bar stays at 0.
                        val percent = if (totalBytes > 0) {
                            (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                        } else 0
                        withContext(Dispatchers.Main) {
                            updateDownloadProgress(pbProgress, percent, tvBytes, downloadedBytes, totalBytes)
                        }
                        lastUiUpdateTime = now
                    }
                }
            }
        }

        // A part file of 100000 bytes or less counts as a failure; the finally block then deletes
        // it.
        if (tempPart.exists() && tempPart.length() > 100000) {
            if (targetFile.exists()) {
                // Removes any older copy so the rename does not collide with an existing file.
                targetFile.delete()
            }
            tempPart.renameTo(targetFile)
            success = true
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error downloading BGV video: ${item.filename}", e)
        withContext(Dispatchers.Main) {
            showBgvDownloadError(e)
            downloadSingleBgvError(e)
        }
    } finally {
        try {
            // Cleanup errors are swallowed so that finishBgvDownload below still runs.
            if (tempPart.exists() && !success) {
                tempPart.delete()
            }
        } catch (_: Exception) {
        }
    }
    // Reached after both success and failure, because the catch block does not rethrow.
    withContext(Dispatchers.Main) {
        finishBgvDownload(adapter, layoutProgress, success, targetFile, item, onComplete)
    }
}

private fun MainActivity.updateDownloadProgress(
    pbProgress: ProgressBar,
    percent: Int,
    tvBytes: TextView,
    downloaded: Long,
    total: Long
) {
    pbProgress.isIndeterminate = false
    pbProgress.progress = percent
    downloadSingleBgvProgress(pbProgress, percent, tvBytes, downloaded, total)
}

private fun MainActivity.showBgvDownloadError(e: Exception) {
    // Shows the exception class name with its message; a null message appears as "null".
    val err = e.javaClass.simpleName + ": " + e.message
    binding.let { b ->
        com.google.android.material.snackbar.Snackbar
            .make(b.root, "Download Error: $err", com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
            .setAction("Log") { showError("Download Error", err) }
            .show()
    }
}

private fun MainActivity.showError(title: String, message: String) {
    android.app.AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show()
}

private fun MainActivity.finishBgvDownload(
    adapter: BgvAdapter?,
    layoutProgress: View,
    success: Boolean,
    targetFile: File,
    item: BgvItem,
    onComplete: () -> Unit
) {
    // The list is refreshed whichever way the download ended.
    adapter?.notifyDataSetChanged()
    layoutProgress.visibility = View.GONE
    if (success) {
        downloadSingleBgvComplete(adapter, layoutProgress, true, targetFile, item, onComplete)
    } else {
        Toast.makeText(this, "\u274c Download Failed. Check network.", Toast.LENGTH_LONG).show()
    }
    // Clears the spinner set by downloadSingleBgv, unless another download has marked its row since.
    if (adapter?.downloadingItemId == item.id) adapter?.setDownloading(null)
}

/*
 * Fetches a chosen sound font over HTTP into a temporary file next to the target, resuming from
 * the temporary file's current length when a request is retried. It then hands the finished file
 * to the apply step or shows a download error. Network and file work run in the caller's context,
 * and every widget update switches to Dispatchers.Main. Attempts share partialFile: each one reads
 * its length to decide the Range header, and the response code decides whether bytes are appended
 * or written from zero.
 */
package com.selrovo.app

import android.app.Dialog
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.selrovo.app.data.SoundFontItem
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads into "<targetFilename>.part" with up to MAX_ATTEMPTS tries and renames it to
 * targetFile only when complete and over 100,000 bytes. UI calls run on Main, and any exception
 * that escapes ends in showSoundFontError.
 */
suspend fun downloadSoundFont(
    soundDir: File,
    targetFilename: String,
    selected: SoundFontItem,
    targetFile: File,
    tvDownloadStatus: TextView,
    pbDownload: ProgressBar,
    tvDownloadPercent: TextView,
    tvDownloadBytes: TextView,
    activity: MainActivity,
    dialog: Dialog,
    btnApply: Button,
    btnCancel: Button,
    btnClose: Button,
    layoutProgress: LinearLayout
) {
    // Counts attempts, not retries: attemptCount starts at 1, so at most ten requests are made.
    val MAX_ATTEMPTS = 10
    val CLOUD_DOMAIN = "https://cloud.example"
    val TAG = "MainActivity"
    
    try {
        // 1. Start from a fresh temporary file
        val partialFile = File(soundDir, "$targetFilename.part")
        // Clearing a leftover .part means a new call never resumes bytes from an earlier call;
        // only attempts within this call resume.
        if (partialFile.exists()) {
            try { partialFile.delete() } catch (e: Exception) {}
        }

        // 2. Resolve Download URL
        val rawUrl = selected.downloadUrl.trim()
        val cleanUrl = rawUrl.trimEnd('/')
        val resolvedUrl = if (selected.id > 1) {
            "$CLOUD_DOMAIN/api/app/download/soundfont/${selected.id}"
        } else if (cleanUrl.isNotBlank() && cleanUrl.startsWith("http")) {
            cleanUrl
        } else {
            "$CLOUD_DOMAIN/api/app/download/soundfont"
        }

        // Show the download status on the UI thread
        withContext(Dispatchers.Main) {
            soundFontDownloadStatus(tvDownloadStatus, selected)
        }

        // 3. Resumable download loop with retries
        var downloadComplete = false
        var attemptCount = 1
        
        while (attemptCount <= MAX_ATTEMPTS && !downloadComplete) {
            try {
                // Measured again on every attempt, so bytes written by a failed attempt are kept
                // and only the rest is requested.
                val currentPartialSize = if (partialFile.exists()) partialFile.length() else 0L
                
                val url = URL(resolvedUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 60000
                connection.setRequestProperty("User-Agent", "SelroVo-Android")
                
                // Resume support: use Range header
                if (currentPartialSize > 0) {
                    // An open-ended range asks for everything from the first missing byte;
                    // 4,000,000 bytes on disk sends "bytes=4000000-".
                    connection.setRequestProperty("Range", "bytes=$currentPartialSize-")
                }
                
                val responseCode = connection.responseCode
                // Only 206 counts as a resume; a 200 reply to a Range request carries the whole
                // file.
                val isContinuation = responseCode == 206
                
                if (responseCode == 200 || responseCode == 206) {
                    val contentLength = connection.contentLengthLong
                    // On a 206, Content-Length covers only the remaining bytes, so the bytes on
                    // disk are added: 4,000,000 on disk plus 6,000,000 remaining gives 10,000,000.
                    val totalLength = if (isContinuation) contentLength + currentPartialSize else contentLength
                    // A full response of unknown length (-1) falls back to the catalog fileSize,
                    // while a 206 keeps its computed total.
                    val safeTotalLength = if (isContinuation || totalLength > 0) totalLength else selected.fileSize
                    
                    // If server did not honor Range, overwrite partial file
                    if (!isContinuation && currentPartialSize > 0) {
                        // Stale bytes are removed so a full body is written from the start instead
                        // of after them.
                        partialFile.delete()
                    }
                    
                    connection.inputStream.use { input ->
                        FileOutputStream(partialFile, isContinuation).use { output ->
                            val buffer = ByteArray(65536)
                            var bytesRead: Int
                            // Counting from the resume point keeps the bar from restarting at zero
                            // on a 206.
                            var downloadedBytes = if (isContinuation) currentPartialSize else 0L
                            var lastUpdateTime = 0L
                            
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead
                                
                                val now = System.currentTimeMillis()
                                // Limits main-thread updates to one every 150 ms, but still posts
                                // once the expected total is reached so the bar can show 100%.
                                // Because lastUpdateTime starts at 0, the first chunk always
                                // updates.
                                if (now - lastUpdateTime > 150 || (safeTotalLength > 0 && downloadedBytes >= safeTotalLength)) {
                                    lastUpdateTime = now
                                    
                                    // 2,500,000 of 10,000,000 gives 25, and coerceIn holds the
                                    // value at 100 if more bytes arrive than expected.
                                    val progress = if (safeTotalLength > 0) {
                                        ((downloadedBytes * 100) / safeTotalLength).toInt().coerceIn(0, 100)
                                    } else {
                                        0
                                    }
                                    
                                    val bytesDownloadedFormatted = SoundFontItem.formatBytes(downloadedBytes)
                                    val totalBytesFormatted = if (safeTotalLength > 0) SoundFontItem.formatBytes(safeTotalLength) else selected.fileSizeFormatted
                                    
                                    withContext(Dispatchers.Main) {
                                        soundFontDownloadProgress(pbDownload, progress, tvDownloadPercent, tvDownloadBytes, bytesDownloadedFormatted, totalBytesFormatted, tvDownloadStatus, selected)
                                    }
                                }
                            }
                            output.flush()
                        }
                    }
                    
                    // Verify total bytes against expected
                    if (safeTotalLength > 0 && partialFile.length() < safeTotalLength) {
                        Log.w(TAG, "Download incomplete (${partialFile.length()} / $safeTotalLength bytes), retrying...")
                        kotlinx.coroutines.delay(1000)
                        attemptCount++
                    } else {
                        downloadComplete = true
                    }
                } else if (responseCode == 416 && currentPartialSize > 0) {
                    // Range not satisfiable: drop the partial file and retry
                    try { partialFile.delete() } catch (e: Exception) {}
                    // The partial file is deleted first so the next attempt sends no Range header,
                    // and the throw lands in the catch below, which counts it as an attempt.
                    throw Exception("Range header invalid (HTTP 416). Retrying fresh download...")
                } else {
                    throw Exception("Server returned HTTP $responseCode")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Download interrupted at attempt $attemptCount: ${e.message}")
                attemptCount++
                if (attemptCount > MAX_ATTEMPTS) {
                    // On the last attempt the exception is passed on to the outer catch instead of
                    // waiting again.
                    throw e
                }
                kotlinx.coroutines.delay(1500)
            }
        }
        
        // 4. Verification and Rename
        if (downloadComplete && partialFile.exists() && partialFile.length() > 100000) {
            // An existing target is removed so the renamed file can take its place.
            if (targetFile.exists()) {
                try { targetFile.delete() } catch (e: Exception) {}
            }
            partialFile.renameTo(targetFile)
            
            withContext(Dispatchers.Main) {
                soundFontApplyDirect(activity, selected, targetFile, dialog)
            }
        } else {
            withContext(Dispatchers.Main) {
                soundFontDownloadError(activity, btnApply, btnCancel, btnClose, layoutProgress)
            }
        }

    } catch (e: Exception) {
        Log.e(TAG, "Error downloading soundfont", e)
        withContext(Dispatchers.Main) {
            activity.showSoundFontError(e, btnApply, btnCancel, btnClose, layoutProgress)
        }
    }
}

/*
 * Streams a URL into a local file and reports progress to SplashDownloaderActivity, scaled into
 * the startProgress..endProgress band of the overall bar. The parent directory is created first.
 * The body is then copied in 16 KB chunks, and both streams are closed by use blocks. Exceptions
 * are logged rather than thrown, so callers can tell success from failure only by the returned
 * value.
 */
package com.selrovo.app

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadFileWithProgressLegacyTask(
    private val destination: File,
    private val fileUrl: String,
    private val startProgress: Int,
    private val endProgress: Int,
    private val activity: SplashDownloaderActivity
) {
    // Returns Unit on success, or the Log.e result on failure
    suspend fun execute(): Any {
        return try {
            destination.parentFile?.mkdirs()
            val conn = URL(fileUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 15000
            // The server may send no length, in which case this is -1. Progress updates are then
            // skipped, but bytes are still written.
            val totalBytes = conn.contentLengthLong
            var downloadedBytes = 0L
            conn.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(16384)
                    var bytesRead: Int
                    var lastUpdate = System.currentTimeMillis()
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        val now = System.currentTimeMillis()
                        // Updates are throttled to at most one per 150 ms. lastUpdate resets even
                        // when no update was sent because the length is unknown.
                        if (now - lastUpdate > 150) {
                            if (totalBytes > 0) {
                                val ratio = downloadedBytes.toFloat() / totalBytes
                                // Example: with start 20, end 80 and half the bytes downloaded,
                                // the result is 20 + 60 * 0.5 = 50.
                                val prog = (startProgress + (endProgress - startProgress) * ratio).toInt()
                                val mb = "%.1f".format(downloadedBytes / 1048576f)
                                val totalMb = "%.1f".format(totalBytes / 1048576f)
                                // The current status text is passed back unchanged, so only the
                                // bar and the MB detail change.
                                activity.updateUI(activity.binding.tvStatus.text.toString(), prog.coerceIn(0, 100), "$mb MB / $totalMb MB")
                            }
                            lastUpdate = now
                        }
                    }
                }
            }
            Unit
        } catch (e: Exception) {
            Log.e("SplashDownloader", "Download error for $fileUrl", e)
        }
    }
}

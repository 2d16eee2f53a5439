/*
 * Downloads one URL into a part file on the IO dispatcher, resuming with an HTTP Range request
 * when the part file already holds bytes. It reports the bytes received as a slice of the progress
 * bar between startProgress and endProgress. Each reported value is also written into
 * lastReportedProgress so the caller can read it afterwards. When the size checks out, the part
 * file is renamed to destination and true is returned; bad status codes, size mismatches and
 * exceptions all give false.
 */
package com.selrovo.app

import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SplashDownloaderActivity.downloadAttempt(
        part: File,
        fileUrl: String,
        destination: File,
        attempt: Int,
        startProgress: Int,
        endProgress: Int,
        lastReportedProgress: Ref.IntRef,
        statusLabel: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Resume from the size of the existing part file, if any.
                val resumeOffset = if (part.exists()) part.length() else 0L

                val connection = URL(fileUrl).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 20 s to connect and 60 s between reads.
                connection.connectTimeout = 20000
                connection.readTimeout = 60000
                if (resumeOffset > 0L) {
                    // The open-ended range asks for everything after the bytes already on disk; a
                    // 1,000-byte part file sends "bytes=1000-".
                    connection.setRequestProperty("Range", "bytes=$resumeOffset-")
                }

                val responseCode = connection.responseCode
                // A 416 means the server cannot satisfy the range, so the part file is deleted and
                // the next attempt starts from byte 0.
                if (responseCode == 416) {
                    Log.w(
                            "SplashDownloader",
                            "HTTP 416 Range Not Satisfiable for $fileUrl. Resetting part file...",
                    )
                    part.delete()
                    return@withContext false
                }

                // Only 206 Partial Content confirms the range was honoured; a 200 carries the
                // whole file, so the part file is then overwritten instead of appended to.
                val isResuming = responseCode == 206
                if (responseCode != HttpURLConnection.HTTP_OK && !isResuming) {
                    return@withContext false
                }

                // When resuming, Content-Length covers only the remaining bytes, so the bytes
                // already on disk are added back; without resuming, an unknown length is -1, which
                // turns off progress updates and the exact size check.
                val totalBytes =
                        if (isResuming) connection.contentLengthLong + resumeOffset
                        else connection.contentLengthLong
                // Synchronize local tracking variable with the baseline from disk
                var currentSessionDownloaded = if (isResuming) resumeOffset else 0L
                // Starting at 0 lets the first chunk pass the 200 ms check, so progress appears at
                // once.
                var lastUpdateTime = 0L

                // The append flag follows isResuming, so new data goes after the existing bytes
                // only on a 206.
                connection.inputStream.use { input ->
                    FileOutputStream(part, isResuming).use { output ->
                        val buffer = ByteArray(65536)
                        var bytesRead: Int
                        while (input.read(buffer)
                                .also {
                                    bytesRead = it
                                } != -1
                        ) {
                            // Only bytesRead bytes are written, since a read may fill less than
                            // the buffer.
                            output.write(buffer, 0, bytesRead)
                            currentSessionDownloaded += bytesRead

                            val currentTime = System.currentTimeMillis()
                            // Throttle UI updates to every 200ms
                            if (totalBytes > 0 && currentTime - lastUpdateTime > 200) {
                                lastUpdateTime = currentTime
                                // With startProgress 10, endProgress 50 and 30 of 120 MB received,
                                // the fraction is 0.25 and the raw progress is 10 + 40 × 0.25 =
                                // 20.
                                val progressFraction = currentSessionDownloaded.toFloat() / totalBytes
                                val rawProgress =
                                        startProgress +
                                                ((endProgress - startProgress) * progressFraction)
                                // coerceIn keeps the value inside the slice even if more bytes
                                // arrive than totalBytes announced.
                                val cleanProgress =
                                        rawProgress
                                                .toInt()
                                                .coerceIn(startProgress, endProgress)
                                lastReportedProgress.element = cleanProgress

                                val downloadedMB =
                                        String.format("%.1f", currentSessionDownloaded / (1024f * 1024f))
                                val totalMB = String.format("%.1f", totalBytes / (1024f * 1024f))

                                updateUI(statusLabel, cleanProgress, "$downloadedMB MB / $totalMB MB")
                            }
                        }
                    }
                }

                // Verify the size and move the finished file into place
                val isSizeCorrect =
                        (totalBytes > 0 && part.length() == totalBytes) ||
                                (totalBytes <= 0 && part.length() > 0)

                if (isSizeCorrect) {
                    // Any older copy at destination is removed before the finished part file takes
                    // its name.
                    if (destination.exists()) destination.delete()
                    part.renameTo(destination)
                    return@withContext true
                } else {
                    Log.w(
                            "SplashDownloader",
                            "Size mismatch ${part.length()} / $totalBytes for $fileUrl",
                    )
                    // The part file stays on disk, so a later call resumes from its current
                    // length.
                    return@withContext false
                }
            } catch (e: Exception) {
                // attempt is used only in this message, where it is printed counting from 1.
                Log.e(
                        "SplashDownloader",
                        "Download attempt ${attempt + 1} failed for $fileUrl: ${e.message}",
                )
                return@withContext false
            }
        }

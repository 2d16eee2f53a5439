/*
 * Extracts a zip into destDir with zip4j, optionally with a password, and maps the library's
 * progress monitor onto the startProgress..endProgress slice. Extraction runs on zip4j's own
 * thread while this coroutine polls the monitor every 150 ms until it reports READY. It then
 * checks the result and deletes the zip only after an extraction without an error result. Failures
 * are logged and returned as false.
 */
package com.selrovo.app

import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor

import kotlin.ranges.coerceIn

internal suspend fun SplashDownloaderActivity.extractWithProgress(
        zip: File,
        destDir: File,
        password: String?,
        startProgress: Int,
        endProgress: Int,
        statusLabel: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val zipFile =
                        if (password != null) ZipFile(zip, password.toCharArray()) else ZipFile(zip)

                // The check runs before extraction, so a file that is not a readable zip fails
                // early, with its size in the log.
                if (!zipFile.isValidZipFile) {
                    Log.e(
                            "SplashDownloader",
                            "Invalid zip: ${zip.name} (${zip.length()} bytes)",
                    )
                    return@withContext false
                }

                destDir.mkdirs()
                // This must be set before extractAll, which then returns at once and leaves the
                // work to the monitor-driven loop below.
                zipFile.isRunInThread = true
                val progressMonitor = zipFile.progressMonitor
                zipFile.extractAll(destDir.absolutePath)

                // Extraction runs in its own thread; poll the monitor until it is done
                while (progressMonitor.state != ProgressMonitor.State.READY) {
                    val percent = progressMonitor.percentDone
                    // With percent 40 and a slice of 50..90, the progress is 50 + 0.4 × 40 = 66.
                    val rawProgress =
                            startProgress + ((percent / 100f) * (endProgress - startProgress))
                    val cleanProgress = rawProgress.toInt().coerceIn(startProgress, endProgress)

                    // Only the last path component of the current entry is shown; when the monitor
                    // names no file, the generic text is used instead.
                    val currentFile = progressMonitor.fileName?.let { java.io.File(it).name } ?: ""
                    val detailText =
                            if (currentFile.isNotEmpty()) {
                                "$currentFile (Unpacking: $percent%)"
                            } else {
                                "Unpacking to phone storage: $percent%"
                            }

                    updateUI(statusLabel, cleanProgress, detailText)
                    // delay suspends rather than blocking, so the polling loop can be cancelled
                    // between updates.
                    delay(150)
                }

                // READY only means the work has stopped, so the result is checked to tell an error
                // from a completed extraction.
                if (progressMonitor.result == ProgressMonitor.Result.ERROR) {
                    Log.e(
                            "SplashDownloader",
                            "Extraction error: ${progressMonitor.exception?.message}",
                            progressMonitor.exception,
                    )
                    return@withContext false
                }

                // The zip is deleted only on success; on failure it stays on disk.
                zip.delete()
                return@withContext true
            } catch (e: Exception) {
                Log.e("SplashDownloader", "Extraction error for ${zip.name}", e)
                return@withContext false
            }
        }

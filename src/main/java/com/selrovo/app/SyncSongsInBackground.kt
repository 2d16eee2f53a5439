/*
 * Syncs new songs into the given directory, then finishes on the main thread: a positive count
 * refreshes the cache before the callback, otherwise the callback runs directly.
 */
package com.selrovo.app

import android.util.Log

import com.selrovo.app.data.SongSyncManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.syncSongsInBackground(sDir: File, onCompleted: (() -> Unit)?) {
    try {
        val newCount = SongSyncManager.syncNewSongs(this, songsDir = sDir)
        if (newCount > 0) {
            withContext(Dispatchers.Main) {
                announceAutoDownloaded(newCount, onCompleted)
            }
        } else {
            withContext(Dispatchers.Main) {
                reportCompletionAfterSync(onCompleted)
            }
        }
    } catch (e: Exception) {
        // Any exception is only logged as a warning, so onCompleted still runs.
        Log.w("MainActivity", "Background sync warning", e)
        withContext(Dispatchers.Main) {
            reportCompletionAfterWarning(onCompleted)
        }
    }
}

/*
 * Refreshes the song cache, logs the new-song count, then runs the optional callback.
 */
package com.selrovo.app

import android.util.Log

internal fun MainActivity.announceAutoDownloaded(newCount: Int, onCompleted: (() -> Unit)?) {
    refreshAvailableSongsCache()
    Log.i("MainActivity", "$newCount new songs auto-downloaded")
    onCompleted?.invoke()
}

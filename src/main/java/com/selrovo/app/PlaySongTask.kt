/*
 * Plays the song behind a history entry, then closes the given dialog.
 */
package com.selrovo.app

import android.app.Dialog

import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song

suspend fun MainActivity.playSongTask(hItem: KaraokeDatabase.HistoryItem, dialog: Dialog) {
    val s = db.getSongByCode(hItem.code) ?: Song(hItem.code, hItem.title, hItem.singer, "", "kar", 0L)
    playSong(s)
    dialog.dismiss()
}

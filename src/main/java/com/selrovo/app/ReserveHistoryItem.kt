/*
 * Queues a song picked from history. If the database has no row for that code, it builds a Song
 * from the entry's code, title and singer, then beeps and shows a toast.
 */
package com.selrovo.app

import android.widget.Toast

import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager

suspend fun MainActivity.reserveHistoryItem(hItem: KaraokeDatabase.HistoryItem) {
    val song = db.getSongByCode(hItem.code) ?: Song(hItem.code, hItem.title, hItem.singer, "", "mid", 0L)
    SongQueueManager.reserve(song)
    sfx.playBeep(880, 50)
    Toast.makeText(this@reserveHistoryItem, "Nai-reserve: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
}

/*
 * Reserves a history entry's song in the shared queue, then beeps and shows a short toast.
 */
package com.selrovo.app

import android.widget.Toast

import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager

suspend fun MainActivity.reserveSongTask(hItem: KaraokeDatabase.HistoryItem) {
    // A code not found in the database falls back to a song built from the history entry's own
    // fields.
    val s = db.getSongByCode(hItem.code) ?: Song(hItem.code, hItem.title, hItem.singer, "", "kar", 0L)
    SongQueueManager.reserve(s)
    sfx.playBeep(880, 50)
    Toast.makeText(this@reserveSongTask, "Nai-reserve: #${s.codeFormatted} ${s.title}", Toast.LENGTH_SHORT).show()
}

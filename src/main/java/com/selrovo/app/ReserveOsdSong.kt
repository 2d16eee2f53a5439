/*
 * Reserves a song by its typed code, checking the local database first and the cloud second.
 */
package com.selrovo.app

import android.widget.Toast

import com.selrovo.app.data.SongQueueManager

// ── OSD Actions ──
suspend fun MainActivity.reserveOsdSong(code: Int) {
    val song = db.getSongByCode(code) ?: fetchSongFromCloud(code)
    if (song != null) {
        SongQueueManager.reserve(song)
        sfx.playBeep(1000, 60)
        Toast.makeText(this@reserveOsdSong, "Nai-reserve: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
        // After a successful reserve, the OSD entry is cleared and hideOsdIfPlaying runs. On a
        // miss, a lower, longer beep plays instead.
        clearOsd(); hideOsdIfPlaying()
    } else { sfx.playBeep(300, 100); Toast.makeText(this@reserveOsdSong, "Walang nahanap na kanta sa code na $osdCode", Toast.LENGTH_SHORT).show() }
}

/*
 * Handles a song code dialed from a remote by looking it up in the local database, then through
 * fetchSongFromCloud, and then playing or reserving the song.
 */
package com.selrovo.app

import android.widget.Toast
import com.selrovo.app.data.SongQueueManager

internal suspend fun MainActivity.handleRemoteDialCode(code: Int, action: String) {
    var song = db.getSongByCode(code)
    if (song == null) song = fetchSongFromCloud(code)
    if (song != null) {
        // Only "play", in any letter case, starts playback; every other action string reserves the
        // song.
        if (action.equals("play", ignoreCase = true)) {
            clearOsd(); hideOsd(); playSong(song)
            Toast.makeText(this, "▶ Pinapatugtog: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
        } else {
            SongQueueManager.reserve(song)
            sfx.playBeep(1000, 60)
            Toast.makeText(this, "★ Nai-reserve mula sa Remote: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
        }
    } else {
        // This runs when the song was found neither locally nor in the cloud; the toast shows the
        // raw dialed code.
        sfx.playBeep(300, 100)
        Toast.makeText(this, "⚠️ Hindi mahanap ang kanta #$code sa Database", Toast.LENGTH_SHORT).show()
    }
}

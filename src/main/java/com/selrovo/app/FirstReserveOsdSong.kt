/*
 * Reserves a song first by code, checking db and then the cloud; success beeps high, shows a toast
 * and clears the OSD, while failure beeps low with a toast.
 */
package com.selrovo.app

import android.widget.Toast

import com.selrovo.app.data.SongQueueManager

suspend fun MainActivity.firstReserveOsdSong(codeInt: Int) {
    var song = db.getSongByCode(codeInt)
    if (song == null) {
        song = fetchSongFromCloud(codeInt)
    }

    if (song != null) {
        SongQueueManager.firstReserve(song)
        sfx.playBeep(1200, 80)
        Toast.makeText(this@firstReserveOsdSong, "1st Reserve: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
        clearOsd()
        hideOsdIfPlaying()
    } else {
        sfx.playBeep(300, 100)
        Toast.makeText(this@firstReserveOsdSong, "Walang nahanap na kanta sa code na $osdCode", Toast.LENGTH_SHORT).show()
    }
}

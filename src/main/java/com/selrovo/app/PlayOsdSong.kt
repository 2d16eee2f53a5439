/*
 * Resolves a song code from the local database, then from the cloud, and clears and hides the OSD
 * before playing; otherwise it beeps and toasts.
 */
package com.selrovo.app

import android.widget.Toast

suspend fun MainActivity.playOsdSong(codeInt: Int) {
    val song = db.getSongByCode(codeInt) ?: fetchSongFromCloud(codeInt)
    if (song != null) {
        clearOsd()
        hideOsd()
        playSong(song)
    } else {
        sfx.playBeep(300, 100)
        Toast.makeText(this, "Walang nahanap na kanta sa code na $osdCode", Toast.LENGTH_SHORT).show()
    }
}

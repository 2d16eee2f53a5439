/*
 * Downloads a song off the main thread by trying candidate servers in order, then either plays it
 * or shows a dialog with the expected file path and the number of cached songs.
 */
package com.selrovo.app

import kotlinx.coroutines.withContext

suspend fun MainActivity.downloadAndPlaySong(destFile: java.io.File, song: com.selrovo.app.data.Song) {
    // Candidate servers, tried in order
    val bases = listOf("https://songs.example")
    // The download runs on the IO dispatcher, and the dialog and playback steps below resume on
    // the caller's context.
    val success = withContext(kotlinx.coroutines.Dispatchers.IO) {
        this@downloadAndPlaySong.downloadFromCandidates(bases, song, destFile)
    }
    // A true result is not enough on its own: a missing or empty file still leads to the dialog,
    // and the cache is refreshed before playback.
    if (success && destFile.exists() && destFile.length() > 0L) {
        refreshAvailableSongsCache()
        playSong(song)
    } else {
        val path = destFile.absolutePath
        android.app.AlertDialog.Builder(this@downloadAndPlaySong)
            .setTitle("Hindi Makita ang Kanta")
            .setMessage(
                "Ang file para sa:\n#${song.codeFormatted} - ${song.title} (${song.singer})\n\n" +
                "ay wala pa sa secure app folder:\n" +
                "${path}\n\n" +
                "Kasalukuyang may ${cachedAvailableFiles.size} kanta sa iyong storage."
            )
            .setPositiveButton("OK", null)
            .show()
    }
}

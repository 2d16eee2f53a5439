/*
 * Reads the database song count, checks for the karaoke blob and lists the song folder's files,
 * then on the main thread stores the filenames and updates the HUD text unless a song is playing.
 */
package com.selrovo.app

import com.selrovo.app.audio.KaraokeBlobReader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.refreshAvailableSongsCache() {
    val totalSongCount = db.getTotalSongCount()
    val blobAvailable = KaraokeBlobReader.isBlobAvailable(this)
    
    val filenames = mutableSetOf<String>()
    // A null songsFolder falls back to baseMediaFolder/songs; a missing folder just leaves the set
    // empty.
    val songDir = songsFolder ?: File(baseMediaFolder, "songs")
    
    if (songDir.exists() && songDir.isDirectory) {
        songDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                // Names are kept lowercase, so "Song.MP4" is stored as "song.mp4".
                filenames.add(file.name.lowercase())
            }
        }
    }
    
    withContext(Dispatchers.Main) {
        // The cache is replaced before the playing check, so it refreshes even when the HUD is
        // left alone.
        cachedAvailableFiles = filenames
        
        // Update HUD with available song count
        if (isAnySongPlaying()) return@withContext // a playing song keeps its singer on the HUD
        if (blobAvailable || totalSongCount > 0) {
            // A positive database count wins; with the blob present but zero database songs and 12
            // files, the HUD shows 12.
            val count = if (totalSongCount > 0) totalSongCount else filenames.size
            binding.tvHudSongSinger.text = "$count na kanta ang handang kantahin sa Karaoke Pro"
        } else if (filenames.isNotEmpty()) {
            binding.tvHudSongSinger.text = "${filenames.size} na kanta ang handang kantahin sa iyong storage"
        }
    }
}

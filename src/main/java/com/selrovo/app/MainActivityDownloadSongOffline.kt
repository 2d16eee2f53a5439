/*
 * Saves a song for offline use by trying candidate URLs one at a time on the IO dispatcher until
 * downloadSingleSongFile reports success. Back on the calling context, it requires a non-empty
 * destination file before refreshing the song cache. It reports the result with a toast and
 * through the optional callback.
 */
package com.selrovo.app

import android.widget.Toast
import com.selrovo.app.data.Song
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.downloadSongOffline(
    destFile: File,
    song: Song,
    onComplete: ((Boolean) -> Unit)?
) {
    val candidateBases = listOf(
        "https://songserver.example"
    )
    // Yields true at the first URL that succeeds; later URLs are never tried. With one base and
    // code 100001, at most two requests are made.
    val ok = withContext(Dispatchers.IO) {
        var downloaded = false
        val urlsToTry = mutableListOf<String>()
        // For each base, the song's own file is tried first. For codes 100001
        // and 100002, a fixed alternate file follows.
        for (baseUrl in candidateBases) {
            urlsToTry.add("$baseUrl/api/app/songs/file/${song.filename}")
            if (song.code == 100001) {
                urlsToTry.add("$baseUrl/api/app/songs/file/91719.mp4")
            } else if (song.code == 100002) {
                urlsToTry.add("$baseUrl/api/app/songs/file/91720.mp4")
            }
        }

        for (downloadUrl in urlsToTry) {
            if (downloadSingleSongFile(downloadUrl, destFile)) {
                downloaded = true
                break
            }
        }
        downloaded
    }
    // A reported success still counts as failure if the file is missing or empty.
    if (ok && destFile.exists() && destFile.length() > 0L) {
        refreshAvailableSongsCache()
        Toast.makeText(
            this,
            "\u2705 Na-save na offline ang #${song.codeFormatted} - ${song.cleanTitle}!",
            Toast.LENGTH_SHORT
        ).show()
        onComplete?.invoke(true)
    } else {
        Toast.makeText(
            this,
            "\u274c Hindi ma-download ang #${song.codeFormatted}",
            Toast.LENGTH_SHORT
        ).show()
        onComplete?.invoke(false)
    }
}

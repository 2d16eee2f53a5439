/*
 * Looks up one song by its code on each listed cloud server in turn and returns the first match,
 * or null if no server yields one. A server's JSON reply must have status "success" and a songs
 * array, and the array is searched for an entry with exactly the requested code. The song file is
 * downloaded into the songs folder only when it is missing or empty. The song is then saved to db
 * and the available-songs cache is refreshed. Any exception is logged and the next server is
 * tried.
 */
package com.selrovo.app

import android.util.Log

import com.selrovo.app.data.Song

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

suspend fun MainActivity.fetchSongFromCloudOnServers(code: Int): Song? {
    val cloudServers = listOf(
        "https://songs-cloud.example"
    )
    for (server in cloudServers) {
        try {
            // last_code is sent as code - 1, e.g. 1500 is sent as 1499; the loop below still keeps
            // only an entry whose code equals the requested one.
            val apiUrl = "$server/api/app/songs/updates?last_code=${code - 1}"
            val url = URL(apiUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 10000
                setRequestProperty("User-Agent", "SelroVo-Android")
            }
            if (conn.responseCode == 200) {
                val responseText = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                // A body that is not a JSON object moves on to the next server without parsing.
                if (!responseText.trim().startsWith("{")) {
                    continue
                }
                val json = JSONObject(responseText)
                if (json.optString("status") == "success") {
                    val songsArray = json.optJSONArray("songs") ?: continue
                    var item: JSONObject? = null
                    // Linear scan where the first match wins; getInt throws on an entry without
                    // "code", which is caught below and abandons this server.
                    for (i in 0 until songsArray.length()) {
                        val candidate = songsArray.getJSONObject(i)
                        if (candidate.getInt("code") == code) {
                            item = candidate
                            break
                        }
                    }
                    if (item == null) continue

                    // Uses songsFolder if set, otherwise a "songs" directory under external files,
                    // or under filesDir when external storage is unavailable.
                    val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
                    sDir.mkdirs()

                    val filename = item.getString("filename")
                    val ext = item.optString("ext", "mp4")
                    val title = item.getString("title")
                    val singer = item.optString("singer", "Unknown")
                    val size = item.optLong("size", 0L)
                    // Without download_url, the file URL is built from this server and the
                    // filename.
                    val downloadUrl = item.optString("download_url", "$server/api/app/songs/file/$filename")

                    val destFile = File(sDir, filename)
                    // A filename whose canonical path lands outside sDir, such as "../x.mp4",
                    // makes this server be skipped.
                    if (!destFile.canonicalPath.startsWith(sDir.canonicalPath + File.separator)) {
                        continue
                    }
                    if (!destFile.exists() || destFile.length() == 0L) {
                        downloadSingleSongFile(downloadUrl, destFile)
                    }

                    // Prefers the size on disk; the server's size (default 0) is used only if no
                    // file exists after the download attempt.
                    val realSize = if (destFile.exists()) destFile.length() else size
                    val newSong = Song(
                        code = code,
                        title = title,
                        singer = singer,
                        filename = filename,
                        ext = ext,
                        size = realSize
                    )
                    db.insertBatchSongs(listOf(newSong))
                    // The cache is refreshed after the insert, so the new song is visible before
                    // it is returned.
                    refreshAvailableSongsCache()
                    return newSong
                }
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "fetchSongFromCloud error on $server: ${e.message}")
        }
    }
    // Reached only when every server failed, mismatched or threw.
    return null
}

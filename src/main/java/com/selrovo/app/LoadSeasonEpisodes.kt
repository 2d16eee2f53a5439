/*
 * Loads one season's episodes from the TMDB API on the IO dispatcher and hands them to the episode
 * adapter. Each episode becomes a TvEpisodeItem with a numbered title and its overview. Network
 * and parse errors are swallowed. If nothing was collected, twelve generic numbered entries are
 * used instead. The adapter update runs after withContext returns, on the caller's dispatcher.
 */
package com.selrovo.app

import com.selrovo.app.ui.TvEpisodeAdapter
import com.selrovo.app.ui.TvEpisodeItem

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun loadSeasonEpisodes(adapter: TvEpisodeAdapter, tvId: Long, seasonNum: Int, activity: CinemaActivity) {
    val epList = arrayListOf<TvEpisodeItem>()
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = "https://api.themoviedb.org/3/tv/$tvId/season/$seasonNum?api_key=${activity.tmdbApiKey}"
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = 6000
                setRequestProperty("User-Agent", "SelroVo-Android")
            }
            if (conn.responseCode == 200) {
                val res = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val arr = JSONObject(res).optJSONArray("episodes")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // A missing episode_number falls back to the 1-based array position, so
                        // the third entry becomes episode 3.
                        val num = obj.optInt("episode_number", i + 1)
                        val name = obj.optString("name", "Episode $num")
                        val overview = obj.optString("overview", "")
                        // Example: episode 4 named Pilot gets the title "EP 4 • Pilot".
                        epList.add(TvEpisodeItem(num, "EP $num • $name", overview))
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // This runs even after an exception. conn is still null if the connection was never
            // opened.
            conn?.disconnect()
        }
    }
    // Placeholder episodes when nothing could be loaded
    if (epList.isEmpty()) {
        for (i in 1..12) epList.add(TvEpisodeItem(i, "EP $i • Episode $i"))
    }
    adapter.updateData(epList)
}

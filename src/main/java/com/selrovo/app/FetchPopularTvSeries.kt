/*
 * Fills a list owned by the caller with popular TV series from the TMDB API, tagging each entry as
 * "tv". Entries from a cached response are added first. A live request then stores its body in the
 * cache and replaces the list contents. Any exception is swallowed, so the list keeps whatever was
 * added before the failure.
 */
package com.selrovo.app

import com.selrovo.app.data.CinemaDataCacheManager
import com.selrovo.app.data.TmdbMovie

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

suspend fun fetchPopularTvSeries(activity: CinemaActivity, seriesList: MutableList<TmdbMovie>) {
    val url = "https://api.themoviedb.org/3/tv/popular?api_key=${activity.tmdbApiKey}"
    try {
        // Fill from cache first; a successful network response replaces it
        val cached = CinemaDataCacheManager.getCachedJson(activity, url, 24L)
        if (!cached.isNullOrBlank()) {
            val jObj = JSONObject(cached)
            val arr = jObj.optJSONArray("results")
            if (arr != null) {
                for (i in 0 until arr.length()) seriesList.add(TmdbMovie.fromJson(arr.getJSONObject(i), "tv"))
            }
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000; readTimeout = 6000
            setRequestProperty("User-Agent", "SelroVo-Android")
        }
        // Any status other than 200 leaves the cached entries in the list untouched.
        if (conn.responseCode == 200) {
            val response = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            CinemaDataCacheManager.putCachedJson(activity, url, response)
            val jObj = JSONObject(response)
            val arr = jObj.optJSONArray("results")
            if (arr != null) {
                // The list is cleared only after a results array is found, so cached items survive
                // a response that lacks one.
                seriesList.clear()
                for (i in 0 until arr.length()) seriesList.add(TmdbMovie.fromJson(arr.getJSONObject(i), "tv"))
            }
        }
    } catch (_: Exception) {}
}

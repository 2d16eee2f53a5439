/*
 * Fills the given list with trending titles, first from a cached response and then from the
 * network. A 200 reply is stored back into the cache and replaces the list's contents. On any
 * other status or exception, the list keeps its cached or prior entries, and errors are swallowed.
 */
package com.selrovo.app

import com.selrovo.app.data.TmdbMovie

internal fun loadHomeDataMovies(activity: CinemaActivity, list: MutableList<TmdbMovie>) {
    var conn: java.net.HttpURLConnection? = null
    try {
        val apiUrl = "https://api.themoviedb.org/3/trending/all/day?api_key=${activity.tmdbApiKey}"
        val maxAgeHours = 24L
        // Cached results up to 24 hours old are appended to list first. Any existing entries in
        // list are kept at this step. A cache that does not parse is passed over for the network.
        com.selrovo.app.data.CinemaDataCacheManager.getCachedJson(activity, apiUrl, maxAgeHours)?.takeIf { it.isNotBlank() }?.let { memoryText -> runCatching {
            val arr = org.json.JSONObject(memoryText).optJSONArray("results")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    // Items without a media_type field are treated as movies.
                    list.add(TmdbMovie.fromJson(item, item.optString("media_type", "movie")))
                }
            }
        } }
        
        conn = java.net.URL(apiUrl).openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 6000
        conn.setRequestProperty("User-Agent", "SelroVo-Android")
        if (conn.responseCode == 200) {
            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            com.selrovo.app.data.CinemaDataCacheManager.putCachedJson(activity, apiUrl, responseText)
            val arr = org.json.JSONObject(responseText).optJSONArray("results")
            if (arr != null) {
                // Clearing waits until the fresh body has parsed and holds a results array, so a
                // reply without results leaves the cached entries in place.
                list.clear()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    list.add(TmdbMovie.fromJson(item, item.optString("media_type", "movie")))
                }
            }
        }
    } catch (e: Exception) {
    } finally {
        // Runs on every exit path; conn is still null if the failure happened before the
        // connection was opened.
        conn?.disconnect()
    }
}

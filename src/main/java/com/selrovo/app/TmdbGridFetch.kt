/*
 * Loads one page of titles into fetchedMovies, with the request URL built from the activity's
 * state. A non-blank query gives a multi-search, the "trending" tab gives the daily trending list,
 * and otherwise it is a discover query for tv or movie with optional year, genre and language
 * filters. Cached JSON for that exact URL is applied first, then a network request runs. A 200
 * reply is cached, replaces the list and updates activity.totalTmdbPages. Exceptions are
 * swallowed, so the list keeps whatever was added so far.
 */
package com.selrovo.app

import com.selrovo.app.data.CinemaDataCacheManager
import com.selrovo.app.data.TmdbMovie
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun fetchTmdbGridPage(
    activity: CinemaActivity,
    query: String,
    page: Int,
    fetchedMovies: MutableList<TmdbMovie>
) {
    var conn: HttpURLConnection? = null
    try {
        // A non-blank query wins over the tab, and the year, genre and language filters are then
        // not applied.
        val apiUrl = if (query.isNotBlank()) {
            "https://api.themoviedb.org/3/search/multi?api_key=${activity.tmdbApiKey}&query=${java.net.URLEncoder.encode(query, "UTF-8")}&page=$page"
        } else if (activity.activeTab == "trending") {
            "https://api.themoviedb.org/3/trending/all/day?api_key=${activity.tmdbApiKey}&page=$page"
        } else {
            // Any tab other than "series" or "trending" discovers movies.
            val discoverTarget = if (activity.activeTab == "series") "tv" else "movie"
            var path = "https://api.themoviedb.org/3/discover/$discoverTarget?api_key=${activity.tmdbApiKey}&page=$page"
            
            if (activity.selectedYear.isNotBlank()) {
                // TV and movies use different year parameters; for example, 2020 on the series tab
                // appends "&first_air_date_year=2020".
                val yearParam = if (discoverTarget == "tv") "first_air_date_year" else "primary_release_year"
                path += "&$yearParam=${activity.selectedYear}"
            }
            if (activity.selectedGenreId.isNotBlank()) {
                path += "&with_genres=${activity.selectedGenreId}"
            }
            if (activity.selectedLanguage.isNotBlank()) {
                path += "&with_original_language=${activity.selectedLanguage}"
            }
            path
        }

        val maxAgeHours = 24L
        // Cached JSON up to 24 hours old fills the list first, so items appear even if the request
        // below fails. A blank cache entry, or one that does not parse, is skipped.
        CinemaDataCacheManager.getCachedJson(activity, apiUrl, maxAgeHours)?.takeIf { it.isNotBlank() }?.let { memoryText -> runCatching {
            val json = JSONObject(memoryText)
            // The page count is capped at 500, and a missing field also gives 500; for example,
            // 812 becomes 500 and 37 stays 37.
            activity.totalTmdbPages = minOf(json.optInt("total_pages", 500), 500)
            val resultsArray = json.optJSONArray("results")
            if (resultsArray != null) {
                for (i in 0 until resultsArray.length()) {
                    val item = resultsArray.getJSONObject(i)
                    // When an item has no media_type, the tab decides: tv on the series tab, movie
                    // otherwise.
                    val mediaType = item.optString("media_type", if (activity.activeTab == "series") "tv" else "movie")
                    fetchedMovies.add(TmdbMovie.fromJson(item, mediaType))
                }
            }
        } }
        
        val url = URL(apiUrl)
        conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 6000
        conn.setRequestProperty("User-Agent", "SelroVo-Android")
        
        if (conn.responseCode == 200) {
            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            CinemaDataCacheManager.putCachedJson(activity, apiUrl, responseText)
            val json = JSONObject(responseText)
            activity.totalTmdbPages = minOf(json.optInt("total_pages", 500), 500)
            val resultsArray = json.optJSONArray("results")
            if (resultsArray != null) {
                // Clearing before the refill makes the fresh page replace the cached items rather
                // than append duplicates. It happens only when a results array is present.
                fetchedMovies.clear()
                for (i in 0 until resultsArray.length()) {
                    val item = resultsArray.getJSONObject(i)
                    val mediaType = item.optString("media_type", if (activity.activeTab == "series") "tv" else "movie")
                    fetchedMovies.add(TmdbMovie.fromJson(item, mediaType))
                }
            }
        }
    } catch (e: Exception) {
    } finally {
        conn?.disconnect()
    }
}

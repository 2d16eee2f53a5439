/*
 * Maintains a favorites list of TmdbMovie objects as one JSON array string in private shared
 * preferences. isFavorite and toggleFavorite both load the whole list through getMyList. Toggling
 * removes the entry with a matching id, or inserts the movie at the front, and then rewrites the
 * full list through saveMyList.
 */
package com.selrovo.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CinemaMyListManager {
    private const val PREFS_NAME = "cinema_my_list_prefs"
    private const val KEY_MY_LIST = "my_list_json"

    fun isFavorite(context: Context, movieId: Long): Boolean {
        return getMyList(context).any { it.id == movieId }
    }

    /**
     * Returns the new state: false when the movie was removed and true when it was added.
     */
    fun toggleFavorite(context: Context, movie: TmdbMovie): Boolean {
        val currentList = getMyList(context).toMutableList()
        val index = currentList.indexOfFirst { it.id == movie.id }
        val isFavNow = if (index >= 0) {
            currentList.removeAt(index)
            false
        } else {
            currentList.add(0, movie) // place recently added at top
            true
        }
        saveMyList(context, currentList)
        return isFavNow
    }

    fun getMyList(context: Context): List<TmdbMovie> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_MY_LIST, null) ?: return emptyList()
        val result = mutableListOf<TmdbMovie>()
        // A malformed entry ends parsing, and the list holds only the entries read before it. No
        // sorting is applied, so the stored order is kept.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Entries without media_type are read as "movie".
                val mt = obj.optString("media_type", "movie")
                result.add(TmdbMovie.fromJson(obj, mt))
            }
        } catch (e: Exception) {
        }
        return result
    }

    private fun saveMyList(context: Context, list: List<TmdbMovie>) {
        val arr = JSONArray()
        for (m in list) {
            val obj = JSONObject()
            obj.put("id", m.id)
            obj.put("title", m.title)
            obj.put("overview", m.overview)
            // Null poster and backdrop paths are written as empty strings.
            obj.put("poster_path", m.posterPath ?: "")
            obj.put("backdrop_path", m.backdropPath ?: "")
            obj.put("vote_average", m.voteAverage)
            obj.put("release_date", m.releaseDate)
            obj.put("media_type", m.mediaType)
            arr.put(obj)
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_MY_LIST, arr.toString()).apply()
    }
}

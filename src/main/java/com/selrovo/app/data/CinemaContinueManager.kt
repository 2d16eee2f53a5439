/*
 * Keeps a continue-watching list of up to 20 titles, stored as one JSON array string in private
 * shared preferences. addOrUpdateWatched reads the current list through getContinueList, drops any
 * entry with the same movie id, puts the new entry first with the current time, and writes the
 * result back through saveContinueList. Reads return entries sorted newest first by timestamp.
 */
package com.selrovo.app.data

import android.content.Context
import org.json.JSONArray

object CinemaContinueManager {
    private const val PREFS_NAME = "cinema_continue_watching_prefs"
    private const val KEY_CONTINUE_LIST = "continue_list_json"
    private const val MAX_ITEMS = 20

    fun addOrUpdateWatched(
        context: Context,
        movie: TmdbMovie,
        season: Int = 1,
        episode: Int = 1,
        progressPercent: Int = 65
    ) {
        val currentList = getContinueList(context).toMutableList()

        // Remove existing entry for the same movie to prevent duplicates
        val existingIdx = currentList.indexOfFirst { it.movie.id == movie.id }
        val newItem = ContinueWatchItem(
            movie = movie,
            season = season,
            episode = episode,
            progressPercent = progressPercent,
            timestamp = System.currentTimeMillis()
        )

        if (existingIdx >= 0) {
            currentList.removeAt(existingIdx)
        }

        // Add to very top (most recent first)
        currentList.add(0, newItem)

        // Bound size
        val trimmedList = currentList.take(MAX_ITEMS)

        saveContinueList(context, trimmedList)
    }

    fun getContinueList(context: Context): List<ContinueWatchItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_CONTINUE_LIST, null) ?: return emptyList()
        val result = mutableListOf<ContinueWatchItem>()
        // A malformed entry stops parsing, and the entries read before it are still returned.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                result.add(ContinueWatchItem.fromJson(obj))
            }
        } catch (e: Exception) {
        }
        return result.sortedByDescending { it.timestamp } // Newest first
    }

    private fun saveContinueList(context: Context, list: List<ContinueWatchItem>) {
        val arr = JSONArray()
        for (item in list) {
            arr.put(item.toJson())
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CONTINUE_LIST, arr.toString()).apply()
    }
}

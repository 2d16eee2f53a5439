/*
 * Holds a continue-watching entry: a TmdbMovie plus season, episode, progress percent and save
 * time, stored as one flat JSONObject. toJson writes the movie keys and progress keys side by
 * side; fromJson reads media_type first and passes the same object to TmdbMovie.fromJson.
 */
package com.selrovo.app.data

import org.json.JSONObject

data class ContinueWatchItem(
    val movie: TmdbMovie,
    val season: Int = 1,
    val episode: Int = 1,
    val progressPercent: Int = 50,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * TV items show season and episode, such as "S2 E5"; any other media type shows progress, such
     * as "50%".
     */
    val displayBadge: String
        get() = if (movie.mediaType == "tv") "S$season E$episode" else "${progressPercent}%"

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", movie.id)
        put("title", movie.title)
        put("overview", movie.overview)
        // Null image paths are written as empty strings.
        put("poster_path", movie.posterPath ?: "")
        put("backdrop_path", movie.backdropPath ?: "")
        put("vote_average", movie.voteAverage)
        put("release_date", movie.releaseDate)
        put("media_type", movie.mediaType)
        put("season", season)
        put("episode", episode)
        put("progress", progressPercent)
        put("timestamp", timestamp)
    }

    companion object {
        fun fromJson(json: JSONObject): ContinueWatchItem {
            val mt = json.optString("media_type", "movie")
            val movie = TmdbMovie.fromJson(json, mt)
            return ContinueWatchItem(
                movie = movie,
                season = json.optInt("season", 1),
                episode = json.optInt("episode", 1),
                progressPercent = json.optInt("progress", 50),
                timestamp = json.optLong("timestamp", System.currentTimeMillis())
            )
        }
    }
}

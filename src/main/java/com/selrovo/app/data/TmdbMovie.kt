/*
 * Maps a movie or TV result from JSON into a record and exposes display strings that are
 * recomputed on every access. fromJson reads both movie keys (title, release_date) and TV keys
 * (name, first_air_date). The media type comes from the caller, not from the JSON. The getters
 * build absolute image URLs, a year, a genre line from the private id-to-name table, and two
 * badges derived from the id alone.
 */
package com.selrovo.app.data

import org.json.JSONObject

data class TmdbMovie(
    val id: Long,
    val title: String,
    val overview: String,
    val posterPath: String?,
    val backdropPath: String?,
    val voteAverage: Double,
    val releaseDate: String,
    val mediaType: String = "movie",
    val genreIds: List<Int> = emptyList()
) {
    companion object {
        /**
         * Genre ids missing from this table are dropped from the subtitle.
         */
        val genreMap = mapOf(
            28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy",
            80 to "Crime", 99 to "Documentary", 18 to "Drama", 10751 to "Family",
            14 to "Fantasy", 36 to "History", 27 to "Horror", 10402 to "Music",
            9648 to "Mystery", 10749 to "Romance", 878 to "Sci-Fi", 10770 to "TV Movie",
            53 to "Thriller", 10752 to "War", 37 to "Western",
            10759 to "Action & Adv", 10765 to "Sci-Fi & Fantasy"
        )

        fun fromJson(json: JSONObject, mediaType: String = "movie"): TmdbMovie {
            // "name" is read only when "title" is absent.
            val title = json.optString("title", json.optString("name", "Untitled Movie"))
            val releaseDate = json.optString("release_date", json.optString("first_air_date", ""))
            val genreArr = json.optJSONArray("genre_ids")
            val genreList = mutableListOf<Int>()
            if (genreArr != null) {
                for (i in 0 until genreArr.length()) {
                    // optInt gives 0 for non-numeric elements, so the list always has as many
                    // entries as the array.
                    genreList.add(genreArr.optInt(i))
                }
            }
            return TmdbMovie(
                id = json.optLong("id", 0L),
                title = title,
                overview = json.optString("overview", ""),
                // A JSON null would read as the text "null", so it counts as no path.
                posterPath = json.optString("poster_path").takeIf { it.isNotBlank() && !json.isNull("poster_path") },
                backdropPath = json.optString("backdrop_path").takeIf { it.isNotBlank() && !json.isNull("backdrop_path") },
                voteAverage = json.optDouble("vote_average", 0.0),
                releaseDate = releaseDate,
                mediaType = mediaType,
                genreIds = genreList
            )
        }
    }

    /**
     * Values already starting with "http" pass through unchanged, while relative paths are
     * appended to a fixed image base.
     */
    val posterUrl: String?
        get() = posterPath?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w500$it" }

    val backdropUrl: String?
        get() = backdropPath?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w780$it" }

    /**
     * Takes the first four characters, so "2019-05-01" gives "2019"; shorter or empty dates get a
     * fixed fallback.
     */
    val releaseYear: String
        get() = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else "2024"

    val genresSubtitle: String
        get() {
            // With no genre ids, a fixed pair is chosen by media type. If ids exist but none are
            // in the table, a different fixed pair is returned.
            if (genreIds.isEmpty()) return if (mediaType == "tv") "Drama • TV Series" else "Action • Adventure"
            // Keeps at most two known names in JSON order, so [18, 999, 35] gives "Drama •
            // Comedy".
            val names = genreIds.mapNotNull { genreMap[it] }.take(2)
            return if (names.isNotEmpty()) names.joinToString(" • ") else "Action • Drama"
        }

    val continueEpisodeBadge: String
        get() {
            // For example, id 10 gives episode 10 % 8 + 1 = 3 and 35 + 10 = 45 minutes, so "EP 3 •
            // 45m". For non-negative ids, episodes run 1–8 and minutes 35–59.
            val ep = (id % 8 + 1).toInt()
            val time = (35 + (id % 25)).toInt()
            return "EP $ep • ${time}m"
        }

    val seriesSeasonBadge: String
        get() {
            // For non-negative ids, s runs 1–4. Id 6 gives 6 % 4 + 1 = 3, so "S1-3", while s = 1
            // shows just "S1".
            val s = (id % 4 + 1).toInt()
            return if (s > 1) "S1-$s" else "S1"
        }
}

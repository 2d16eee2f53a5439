/*
 * Orders movies by voteAverage from highest to lowest, for example 8.1 before 6.4.
 */
package com.selrovo.app

import com.selrovo.app.data.TmdbMovie

internal class VoteAverageDescendingComparator : Comparator<TmdbMovie> {
    override fun compare(a: TmdbMovie, b: TmdbMovie): Int {
        return b.voteAverage.compareTo(a.voteAverage)
    }
}

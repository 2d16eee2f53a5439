/*
 * Applies a search query after a 300 ms pause. A non-blank query hides the home sections and loads
 * page 1 of the results. A blank query restores the active tab's normal content.
 */
package com.selrovo.app

import android.view.View

import kotlinx.coroutines.delay

suspend fun runDebouncedSearch(activity: CinemaActivity, q: String) {
    delay(300) // Debounce typing
    if (q.isNotBlank()) {
        activity.layoutHero.visibility = View.GONE
        activity.layoutSectionContinue.visibility = View.GONE
        activity.layoutSectionTrending.visibility = View.GONE
        activity.layoutSectionSeries.visibility = View.GONE
        activity.layoutFiltersBar.visibility = View.GONE
        activity.tvGridTitle.text = "🔍 RESULTS FOR \"${q.uppercase()}\""
        activity.fetchTmdbGrid(q, 1, false)
    } else {
        activity.updateTabVisibility()
        // The home tab reloads its sections. Other tabs refetch grid page 1 using fetchTmdbGrid's
        // default query argument.
        if (activity.activeTab == "home") {
            activity.loadHomeData()
        } else {
            activity.fetchTmdbGrid(page = 1, append = false)
        }
    }
}

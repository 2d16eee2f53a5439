/*
 * Requests the next page of the activity's grid during downward scrolls, guarded by the activity's
 * isLoadingPage and hasMorePages flags so that no new request starts while one is running or after
 * the last page.
 */
package com.selrovo.app

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CinemaScrollListener(
    private val gridLm: GridLayoutManager,
    private val activity: CinemaActivity
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy > 0) {
            val visible = gridLm.childCount
            val total = gridLm.itemCount
            val first = gridLm.findFirstVisibleItemPosition()
            // Load the next page when within 6 items of the end
            if (!activity.isLoadingPage && activity.hasMorePages && (visible + first >= total - 6) && total > 0) {
                activity.fetchTmdbGrid(activity.currentSearchQuery, activity.currentPage + 1, true)
            }
        }
    }
}

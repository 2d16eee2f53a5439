/*
 * Pages more songs into the list as the user scrolls toward its bottom. Each scroll event measures
 * where the visible window sits and, when the end is near, asks loadSongs for the next page using
 * the same shared Ref state as the search and start-up paths.
 */
package com.selrovo.app

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref

class SongbookScrollListener(
    private val isLoadingMore: Ref.BooleanRef,
    private val hasMore: Ref.BooleanRef,
    private val currentCategory: Ref.ObjectRef<String>,
    private val rvSongs: RecyclerView,
    private val historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
    private val activity: MainActivity,
    private val activeArtistFilter: Ref.ObjectRef<String?>,
    private val folderAdapter: Ref.ObjectRef<FolderAdapter>,
    private val activeGenreFilter: Ref.ObjectRef<String?>,
    private val songAdapter: Ref.ObjectRef<SongAdapter>,
    private val currentOffset: Ref.IntRef,
    private val tvLoadingMore: TextView,
    private val tvSongbookTitle: TextView,
    private val tvSongCount: TextView,
    private val currentQuery: Ref.ObjectRef<String>,
    private val currentLetter: Ref.ObjectRef<Char?>,
    private val pageSize: Int,
    private val totalDbSongs: Ref.IntRef
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // With any layout manager other than LinearLayoutManager the listener returns at once and
        // no further pages load.
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val visibleItemCount = lm.childCount
        val totalItemCount = lm.itemCount
        // Example: 10 children shown from position 40 of 60 gives 50 >= 45, so a page loads.
        // totalItemCount > 0 stops an empty list, where 0 - 15 is negative, from triggering. The
        // isLoadingMore and hasMore checks skip the call while that flag is set or when hasMore is
        // false.
        val firstVisibleItemPosition = lm.findFirstVisibleItemPosition()
        // Load the next page once the list is scrolled to within 15 items of its end
        if (!isLoadingMore.element && hasMore.element &&
            (visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - 15) &&
            totalItemCount > 0) {
            // reset = false, in contrast to the search and start-up paths, which pass true.
            activity.loadSongs(
                currentCategory, rvSongs, historyAdapter, activity,
                activeArtistFilter, folderAdapter, activeGenreFilter,
                songAdapter, currentOffset, hasMore, isLoadingMore,
                tvLoadingMore, tvSongbookTitle, tvSongCount,
                currentQuery, currentLetter, pageSize, totalDbSongs,
                reset = false
            )
        }
    }
}

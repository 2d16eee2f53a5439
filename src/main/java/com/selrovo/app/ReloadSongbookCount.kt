/*
 * Reloads the songbook only when the database holds more songs in the current category than last
 * counted. The caller's Ref holders are passed straight through to loadSongs, so it can update
 * offsets, paging flags and adapters in place.
 */
package com.selrovo.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref

suspend fun MainActivity.reloadSongbookCount(
    currentCategory: Ref.ObjectRef<String>,
    totalDbSongs: Ref.IntRef,
    rvSongs: RecyclerView,
    historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
    activeArtistFilter: Ref.ObjectRef<String?>,
    folderAdapter: Ref.ObjectRef<FolderAdapter>,
    activeGenreFilter: Ref.ObjectRef<String?>,
    songAdapter: Ref.ObjectRef<SongAdapter>,
    currentOffset: Ref.IntRef,
    hasMore: Ref.BooleanRef,
    isLoadingMore: Ref.BooleanRef,
    tvLoadingMore: TextView,
    tvSongbookTitle: TextView,
    tvSongCount: TextView,
    currentQuery: Ref.ObjectRef<String>,
    currentLetter: Ref.ObjectRef<Char?>,
    pageSize: Int
) {
    val updatedCount = db.getTotalSongCount(currentCategory.element)
    // Only growth triggers a reload: with a stored total of 120, a new count of 125 reloads, while
    // 120 or 118 changes nothing.
    if (updatedCount > totalDbSongs.element) {
        // The total is stored before loadSongs runs, so that call sees the new count.
        totalDbSongs.element = updatedCount
        loadSongs(
            currentCategory,
            rvSongs,
            historyAdapter,
            this,
            activeArtistFilter,
            folderAdapter,
            activeGenreFilter,
            songAdapter,
            currentOffset,
            hasMore,
            isLoadingMore,
            tvLoadingMore,
            tvSongbookTitle,
            tvSongCount,
            currentQuery,
            currentLetter,
            pageSize,
            totalDbSongs,
            true
        )
    }
}

/*
 * Switches the song list to the category held in currentCategory. It first refreshes totalDbSongs
 * from the database where that category has a song count, then calls activity.loadSongs with all
 * the shared Ref state and a final true argument. Because the offset, paging flags and adapters
 * are Refs, loadSongs and its callees can update them in place for the caller.
 */
package com.selrovo.app

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter

import kotlin.jvm.internal.Ref

internal suspend fun switchCategory(
    currentCategory: Ref.ObjectRef<String>,
    activity: MainActivity,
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
    PAGE_SIZE: Int
) {
    // Artists, genres and history run no count query here, so totalDbSongs keeps its previous
    // value for them.
    if (currentCategory.element != "artists" && currentCategory.element != "genres" && currentCategory.element != "history") {
        totalDbSongs.element = activity.db.getTotalSongCount(currentCategory.element).toInt()
    }
    // The activity is passed both as the receiver and as an argument.
    activity.loadSongs(
        currentCategory,
        rvSongs,
        historyAdapter,
        activity,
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
        PAGE_SIZE,
        totalDbSongs,
        true
    )
}

/*
 * Loads one page of songs from activity.db according to the current filters, puts it into the song
 * adapter, moves the paging offset forward, clears the loading state and then refreshes the count
 * header. All mutable state arrives in Ref holders, so the caller sees the new offset, hasMore and
 * isLoadingMore values after this returns. When reset is true the list contents are replaced;
 * otherwise the page is appended.
 */
package com.selrovo.app

import android.view.View
import android.widget.TextView

import com.selrovo.app.ui.SongAdapter

import kotlin.jvm.internal.Ref

internal suspend fun loadSongBatch(
    currentCategory: Ref.ObjectRef<String>,
    activity: MainActivity,
    PAGE_SIZE: Int,
    currentOffset: Ref.IntRef,
    activeArtistFilter: Ref.ObjectRef<String?>,
    activeGenreFilter: Ref.ObjectRef<String?>,
    currentQuery: Ref.ObjectRef<String>,
    currentLetter: Ref.ObjectRef<Char?>,
    reset: Boolean,
    songAdapter: Ref.ObjectRef<SongAdapter>,
    hasMore: Ref.BooleanRef,
    isLoadingMore: Ref.BooleanRef,
    tvLoadingMore: TextView,
    tvSongbookTitle: TextView,
    totalDbSongs: Ref.IntRef,
    tvSongCount: TextView
) {
    // The first matching branch wins: favorites, then artist, genre, search query, starting
    // letter, and finally every song in the category. The artist and genre calls get no page size
    // or offset.
    val songs = when {
        currentCategory.element == "favorites" -> activity.db.getFavoriteSongs(PAGE_SIZE, currentOffset.element)
        activeArtistFilter.element != null -> activity.db.getSongsByArtist(activeArtistFilter.element!!)
        activeGenreFilter.element != null -> activity.db.getSongsByGenre(activeGenreFilter.element!!)
        currentQuery.element.isNotEmpty() -> activity.db.searchSongs(
            currentQuery.element,
            PAGE_SIZE,
            currentOffset.element,
            currentCategory.element)
        currentLetter.element != null -> activity.db.getSongsByLetter(
            currentLetter.element!!,
            PAGE_SIZE,
            currentOffset.element,
            currentCategory.element)
        else -> activity.db.searchSongs(
            "",
            PAGE_SIZE,
            currentOffset.element,
            currentCategory.element)
    }

    // songAdapter must be set before this runs; a null value throws the same exception an unset
    // lateinit property would.
    val adapter = songAdapter.element
        ?: throw UninitializedPropertyAccessException("lateinit property songAdapter has not been initialized")
    if (reset) adapter.updateData(songs)
    else adapter.appendData(songs)
    
    // The offset grows by the rows actually returned. For example, with offset 0, PAGE_SIZE 50 and
    // 50 rows, it becomes 50 and the next batch starts there.
    currentOffset.element += songs.size
    
    // Artist and genre lists are not paged any further
    if (songs.size < PAGE_SIZE || activeArtistFilter.element != null || activeGenreFilter.element != null) {
        // A short page, such as 30 rows with PAGE_SIZE 50, ends paging. This code never sets
        // hasMore back to true.
        hasMore.element = false
    }
    // Clearing this flag lets the next batch be requested.
    isLoadingMore.element = false
    tvLoadingMore.visibility = View.GONE
    
    // This runs after the adapter update so that the header reads the new list.
    activity.updateCountHeader(
        songAdapter,
        currentCategory,
        tvSongbookTitle,
        totalDbSongs,
        tvSongCount,
        activeArtistFilter,
        activeGenreFilter,
        currentQuery,
        currentLetter
    )
}

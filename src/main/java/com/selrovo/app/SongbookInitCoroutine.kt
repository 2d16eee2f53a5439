/*
 * Fills the songbook list when the screen opens and refreshes it after a background song sync. run
 * reads the category's song total from the database, loads a fresh first page, then registers a
 * callback that recounts and reloads once the sync reports back. All list state lives in Ref
 * holders passed by reference, so values written here, such as totalDbSongs, are the ones later
 * loads and the scroll listener read.
 */
package com.selrovo.app

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class SongbookInitCoroutine(
    private val activity: MainActivity,
    private val currentCategory: Ref.ObjectRef<String>,
    private val totalDbSongs: Ref.IntRef,
    private val rvSongs: RecyclerView,
    private val historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
    private val activeArtistFilter: Ref.ObjectRef<String?>,
    private val folderAdapter: Ref.ObjectRef<FolderAdapter>,
    private val activeGenreFilter: Ref.ObjectRef<String?>,
    private val songAdapter: Ref.ObjectRef<SongAdapter>,
    private val currentOffset: Ref.IntRef,
    private val hasMore: Ref.BooleanRef,
    private val isLoadingMore: Ref.BooleanRef,
    private val tvLoadingMore: TextView,
    private val tvSongbookTitle: TextView,
    private val tvSongCount: TextView,
    private val currentQuery: Ref.ObjectRef<String>,
    private val currentLetter: Ref.ObjectRef<Char?>,
    private val pageSize: Int
) {
    suspend fun run() {
        // A count of zero or less leaves totalDbSongs at its earlier value, so an empty or
        // not-yet-synced category does not wipe a known total.
        val allCount = activity.db.getTotalSongCount(currentCategory.element)
        if (allCount > 0) totalDbSongs.element = allCount
        // reset = true here, unlike the scroll listener's reset = false, requests a fresh first
        // page.
        activity.loadSongs(
            currentCategory, rvSongs, historyAdapter, activity,
            activeArtistFilter, folderAdapter, activeGenreFilter,
            songAdapter, currentOffset, hasMore, isLoadingMore,
            tvLoadingMore, tvSongbookTitle, tvSongCount,
            currentQuery, currentLetter, pageSize, totalDbSongs, reset = true
        )
        activity.checkAndSyncSongsInBackground {
            // The callback only launches a coroutine on the activity's lifecycleScope, so the
            // reload is cancelled if the activity is destroyed before the sync finishes.
            activity.lifecycleScope.launch {
                activity.reloadSongbookCount(
                    currentCategory, totalDbSongs, rvSongs,
                    historyAdapter, activeArtistFilter, folderAdapter,
                    activeGenreFilter, songAdapter, currentOffset, hasMore,
                    isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount,
                    currentQuery, currentLetter, pageSize
                )
            }
        }
    }
}

/*
 * Runs one debounced search: waits briefly, then reloads the song list from its first page using
 * whatever text is stored in the shared currentQuery at that moment.
 */
package com.selrovo.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal class SongbookSearchCoroutine(
    private val currentCategory: Ref.ObjectRef<String>,
    private val rvSongs: RecyclerView,
    private val historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
    private val activity: MainActivity,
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
    private val pageSize: Int,
    private val totalDbSongs: Ref.IntRef
) {
    suspend fun run() {
        // delay suspends cancellably, so if the watcher cancels this job within the 30 ms,
        // loadSongs is never reached; three characters typed 10 ms apart therefore trigger only
        // one load, for the final text.
        delay(30) // debounce
        // currentQuery is read here, after the wait, so it holds the newest text.
        activity.loadSongs(
            currentCategory, rvSongs, historyAdapter, activity,
            activeArtistFilter, folderAdapter, activeGenreFilter,
            songAdapter, currentOffset, hasMore, isLoadingMore,
            tvLoadingMore, tvSongbookTitle, tvSongCount,
            currentQuery, currentLetter, pageSize, totalDbSongs,
            reset = true
        )
    }
}

/*
 * Reacts to each edit of the search box by storing the new text, showing or hiding the clear
 * button, and starting a fresh search coroutine. The job is kept on the activity so the next
 * keystroke can cancel it, which leaves only the newest search running past its short delay.
 */
package com.selrovo.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class SongbookSearchWatcher(
    private val btnClear: TextView,
    private val currentQuery: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val currentCategory: Ref.ObjectRef<String>,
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
    private val currentLetter: Ref.ObjectRef<Char?>,
    private val pageSize: Int,
    private val totalDbSongs: Ref.IntRef
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // A null sequence is treated as an empty query, which hides the clear button.
        val query = s?.toString() ?: ""
        btnClear.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
        // Stored before launching because the search coroutine reads currentQuery rather than
        // receiving the text as an argument.
        currentQuery.element = query
        // Cancelling drops a previous search that is still waiting out its delay, so it never
        // starts loading for outdated text.
        activity.searchJob?.cancel()
        activity.searchJob = activity.lifecycleScope.launch {
            SongbookSearchCoroutine(
                currentCategory, rvSongs, historyAdapter, activity,
                activeArtistFilter, folderAdapter, activeGenreFilter,
                songAdapter, currentOffset, hasMore, isLoadingMore,
                tvLoadingMore, tvSongbookTitle, tvSongCount,
                currentQuery, currentLetter, pageSize, totalDbSongs
            ).run()
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}

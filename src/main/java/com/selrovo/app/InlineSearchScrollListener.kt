/*
 * Loads the next page of the inline song list as the user scrolls down. All paging state sits in
 * shared Ref holders passed in by the activity, so this listener and the text watcher read and
 * write the same offset and flags. This listener calls loadInlineSongs with a final false flag,
 * while the text watcher passes true.
 */
package com.selrovo.app

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter

import kotlin.jvm.internal.Ref

class InlineSearchScrollListener(
    private val isInlineLoading: Ref.BooleanRef,
    private val hasMoreInline: Ref.BooleanRef,
    private val activity: MainActivity,
    private val currentCategory: Ref.ObjectRef<String>,
    private val inlineHistoryAdapter: HistoryAdapter,
    private val inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
    private val currentInlineOffset: Ref.IntRef,
    private val inlinePageSize: Int,
    private val activeArtistFilter: Ref.ObjectRef<String?>,
    private val activeGenreFilter: Ref.ObjectRef<String?>,
    private val currentLetter: Ref.ObjectRef<Char?>
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only downward scrolls (positive dy) can request more items, and upward or zero scrolls
        // exit early.
        if (dy <= 0) return
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val visibleItemCount = lm.childCount
        val totalItemCount = lm.itemCount
        val firstVisibleItem = lm.findFirstVisibleItemPosition()
        if (!isInlineLoading.element && hasMoreInline.element) {
            // Loading starts once the visible items come within 10 of the end. For example, 8
            // visible items from position 35 of 50 gives 43 >= 40. The totalItemCount check keeps
            // an empty list from triggering a load, and the flags above skip the call while a load
            // runs or no more pages remain.
            if (visibleItemCount + firstVisibleItem >= totalItemCount - 10 && totalItemCount > 0) {
                activity.loadInlineSongs(currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter, false)
            }
        }
    }
}

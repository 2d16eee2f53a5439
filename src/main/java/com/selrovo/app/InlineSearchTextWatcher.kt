/*
 * Reruns the inline song search on every text change. It uses the same shared Ref holders as the
 * scroll listener, but calls loadInlineSongs with a final true flag instead of false.
 */
package com.selrovo.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter

import kotlin.jvm.internal.Ref

class InlineSearchTextWatcher(
    private val activity: MainActivity,
    private val currentCategory: Ref.ObjectRef<String>,
    private val inlineHistoryAdapter: HistoryAdapter,
    private val inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
    private val currentInlineOffset: Ref.IntRef,
    private val hasMoreInline: Ref.BooleanRef,
    private val isInlineLoading: Ref.BooleanRef,
    private val inlinePageSize: Int,
    private val activeArtistFilter: Ref.ObjectRef<String?>,
    private val activeGenreFilter: Ref.ObjectRef<String?>,
    private val currentLetter: Ref.ObjectRef<Char?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // A null sequence becomes an empty query, which hides the clear button but still triggers
        // a load.
        val q = s?.toString() ?: ""
        activity.binding.btnMainInlineClear.visibility = if (q.isNotEmpty()) View.VISIBLE else View.GONE
        // Runs on each change, including deletions down to an empty query, with no delay between
        // keystrokes.
        activity.loadInlineSongs(currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter, true)
    }
    override fun afterTextChanged(s: Editable?) {}
}

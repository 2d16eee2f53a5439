/*
 * Fetches the song history from the database and passes it to the history adapter if one is set.
 * It then shows the entry count in the title and hides the loading text.
 */
package com.selrovo.app

import android.view.View
import android.widget.TextView

import com.selrovo.app.ui.HistoryAdapter

import kotlin.jvm.internal.Ref

suspend fun MainActivity.loadHistoryTask(
    historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
    tvSongbookTitle: TextView,
    tvSongCount: TextView,
    tvLoadingMore: TextView
) {
    val hList = db.getSongHistory()
    historyAdapter.element?.updateData(hList)
    tvSongbookTitle.text = "SINGING HISTORY (${hList.size})"
    tvSongCount.text = "Ipinapakita ang mga nakalipas na kinantahang kanta, Petsa, at Iskor"
    tvLoadingMore.visibility = View.GONE
}

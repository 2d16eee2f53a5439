package com.selrovo.app

import com.selrovo.app.ui.HistoryAdapter
import kotlin.jvm.internal.Ref

/** Loads the last 100 history entries into the inline history list. */
internal suspend fun MainActivity.loadInlineHistory(
    inlineHistoryAdapter: HistoryAdapter,
    isInlineLoading: Ref.BooleanRef,
) {
    val historyList = db.getSongHistory(100)
    inlineHistoryAdapter.updateData(historyList)
    // Cleared only after the adapter has the data, so a failing query leaves loading set.
    isInlineLoading.element = false
}

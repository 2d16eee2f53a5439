package com.selrovo.app

import android.view.MenuItem

import androidx.appcompat.widget.PopupMenu

import com.selrovo.app.ui.HistoryAdapter

import kotlin.jvm.internal.Ref

/** Sends popup menu clicks of a history entry to [MainActivity]. */
class HistoryMenuListener(
    private val entries: List<Any?>,
    private val activity: MainActivity,
    private val historyItems: Ref.ObjectRef<Any?>,
    private val filteredItems: Ref.ObjectRef<Any?>,
    private val searchQuery: Ref.ObjectRef<Any?>,
    private val historyAdapter: HistoryAdapter,
    private val selectedItems: Ref.ObjectRef<Any?>,
    private val sortOrder: Ref.IntRef,
    private val selectionMode: Ref.BooleanRef,
    private val allSelected: Ref.BooleanRef,
    private val position: Int,
    private val emptyState: Ref.ObjectRef<Any?>
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // position is a plain Int fixed when this listener was made. Each Ref is read when the
        // click arrives, so it sees the latest lists, query and flags.
        return MainActivity.onHistoryMenuItemClick(entries, activity, historyItems, filteredItems, searchQuery, historyAdapter, selectedItems, sortOrder, selectionMode, allSelected, position, emptyState, item)
    }
}

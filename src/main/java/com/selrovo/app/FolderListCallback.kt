package com.selrovo.app

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

/** Calls back into [MainActivity] with the folder browser's captured state. */
class FolderListCallback(
    private val activity: MainActivity,
    private val currentDir: Ref.ObjectRef<Any?>,
    private val folderList: RecyclerView,
    private val folderItems: Ref.ObjectRef<Any?>,
    private val folderAdapter: Ref.ObjectRef<Any?>,
    private val rootDir: Ref.ObjectRef<Any?>,
    private val songItems: Ref.ObjectRef<Any?>,
    private val searchQuery: Ref.ObjectRef<Any?>,
    private val scrollPosition: Ref.IntRef,
    private val selectionMode: Ref.BooleanRef,
    private val allSelected: Ref.BooleanRef,
    private val pathView: TextView,
    private val countView: TextView,
    private val actionView: TextView,
    private val selectedItems: Ref.ObjectRef<Any?>,
    private val pendingItems: Ref.ObjectRef<Any?>,
    private val mode: Int,
    private val sortOrder: Ref.IntRef
) : () -> Unit {

    override fun invoke() {
        // Takes no input, so each call uses whatever the Ref holders contain at that moment. mode
        // is the only folder setting fixed at creation. The argument order differs from
        // FolderItemClickHandler's and must match onFolderListChanged.
        return MainActivity.onFolderListChanged(activity, currentDir, folderList, folderItems, folderAdapter, rootDir, songItems, searchQuery, scrollPosition, selectionMode, allSelected, pathView, countView, actionView, selectedItems, pendingItems, mode, sortOrder)
    }
}

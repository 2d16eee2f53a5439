package com.selrovo.app

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.ui.FolderItem

import kotlin.jvm.internal.Ref

/** Sends a clicked [FolderItem], with the folder browser's captured state, to [MainActivity]. */
class FolderItemClickHandler(
    private val currentDir: Ref.ObjectRef<Any?>,
    private val rootDir: Ref.ObjectRef<Any?>,
    private val titleView: TextView,
    private val folderItems: Ref.ObjectRef<Any?>,
    private val folderList: RecyclerView,
    private val folderAdapter: Ref.ObjectRef<Any?>,
    private val activity: MainActivity,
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
) : (FolderItem) -> Unit {

    override fun invoke(item: FolderItem) {
        // Here sortOrder comes last, just before the clicked item, unlike the menu listener. The
        // order must match onFolderItemClick by position. mode is fixed at creation, while every
        // Ref is read at click time.
        return MainActivity.onFolderItemClick(currentDir, rootDir, titleView, folderItems, folderList, folderAdapter, activity, songItems, searchQuery, scrollPosition, selectionMode, allSelected, pathView, countView, actionView, selectedItems, pendingItems, mode, sortOrder, item)
    }
}

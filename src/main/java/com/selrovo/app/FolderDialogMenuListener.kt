package com.selrovo.app

import android.app.Dialog
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

/** Sends popup menu clicks of the folder dialog, with the dialog's captured state, to [MainActivity]. */
class FolderDialogMenuListener(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val currentDir: Ref.ObjectRef<Any?>,
    private val rootDir: Ref.ObjectRef<Any?>,
    private val folderItems: Ref.ObjectRef<Any?>,
    private val titleView: TextView,
    private val sortOrder: Ref.IntRef,
    private val folderList: RecyclerView,
    private val folderAdapter: Ref.ObjectRef<Any?>,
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
    private val mode: Int
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Arguments go by position, not constructor order: sortOrder moves ahead of folderList and
        // item comes last. Each Ref is a shared holder, so anything MainActivity writes into one
        // is seen by every listener given the same holder.
        return MainActivity.onFolderDialogMenuItemClick(dialog, activity, currentDir, rootDir, folderItems, titleView, sortOrder, folderList, folderAdapter, songItems, searchQuery, scrollPosition, selectionMode, allSelected, pathView, countView, actionView, selectedItems, pendingItems, mode, item)
    }
}

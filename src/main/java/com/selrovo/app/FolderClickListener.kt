package com.selrovo.app

import android.view.View
import android.widget.TextView

import java.io.File

import kotlin.jvm.internal.Ref

/** Sends clicks to [MainActivity] together with a folder and its file list. */
class FolderClickListener(
    private val activity: MainActivity,
    private val selection: Ref.ObjectRef<Any?>,
    private val folderView: TextView,
    private val currentDir: Ref.ObjectRef<Any?>,
    private val files: List<Any?>,
    private val folder: File
) : View.OnClickListener {

    override fun onClick(view: View) {
        // currentDir is a shared holder and may change after creation. folder and files stay as
        // they were when this listener was built.
        MainActivity.onFolderClick(activity, selection, folderView, currentDir, files, folder, view)
    }
}

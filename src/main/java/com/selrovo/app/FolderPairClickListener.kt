package com.selrovo.app

import android.view.View
import android.widget.TextView

import java.io.File

import kotlin.jvm.internal.Ref

/** Sends clicks to [MainActivity] together with the two folders and their file lists. */
class FolderPairClickListener(
    private val activity: MainActivity,
    private val titleView: TextView,
    private val selection: Ref.ObjectRef<Any?>,
    private val sourceView: TextView,
    private val sourceFiles: List<Any?>,
    private val sourceDir: File,
    private val targetView: TextView,
    private val targetDir: File,
    private val targetFiles: List<Any?>
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The two views, and the two file lists, share a type, so swapping them would still
        // compile. The order must match onFolderPairClick.
        MainActivity.onFolderPairClick(activity, titleView, selection, sourceView, sourceFiles, sourceDir, targetView, targetDir, targetFiles, view)
    }
}

package com.selrovo.app

import android.app.Dialog
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.Ref

/** Sends a result string, with the preview dialog's captured views, to [MainActivity]. */
class PreviewResultHandler(
    private val result: Ref.ObjectRef<Any?>,
    private val dialog: Dialog,
    private val statusView: TextView,
    private val playing: Ref.BooleanRef,
    private val playButton: Button,
    private val applyButton: Button,
    private val titleView: TextView,
    private val detailView: TextView,
    private val name: String,
    private val activity: MainActivity,
    private val iconView: ImageView
) : (String) -> Unit {

    override fun invoke(text: String) {
        // playing is a shared BooleanRef, so a change made by onPreviewResult is seen by any
        // listener holding the same holder.
        return MainActivity.onPreviewResult(result, dialog, statusView, playing, playButton, applyButton, titleView, detailView, name, activity, iconView, text)
    }
}

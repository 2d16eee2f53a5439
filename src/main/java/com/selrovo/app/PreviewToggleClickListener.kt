package com.selrovo.app

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.Ref

/** Sends clicks of the preview dialog, with its captured views, to [MainActivity]. */
class PreviewToggleClickListener(
    private val playing: Ref.BooleanRef,
    private val playButton: Button,
    private val applyButton: Button,
    private val titleView: TextView,
    private val detailView: TextView,
    private val result: Ref.ObjectRef<Any?>,
    private val statusView: TextView,
    private val name: String,
    private val activity: MainActivity,
    private val iconView: ImageView
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The same views and holders reach onPreviewResult in a different order. Several TextView
        // and Button parameters would compile even if swapped, so keep this order.
        MainActivity.onPreviewToggleClick(playing, playButton, applyButton, titleView, detailView, result, statusView, name, activity, iconView, view)
    }
}

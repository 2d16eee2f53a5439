/*
 * Hides the progress bar and shows the given sound font list by building a SoundFontAdapter,
 * storing it in the shared adapter ref and attaching it to the RecyclerView. The adapter's item
 * callback and one direct call keep the apply button matched to the selected item.
 */
package com.selrovo.app

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.data.SoundFontItem
import com.selrovo.app.ui.SoundFontAdapter

import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.soundFontDialogShowCached(
    pbLoading: ProgressBar,
    adapter: Ref.ObjectRef<SoundFontAdapter?>,
    fetchedList: List<SoundFontItem>,
    activeSfName: Ref.ObjectRef<String>,
    activeSfFilename: String,
    isDownloaded: (SoundFontItem) -> Boolean,
    rvSoundFonts: RecyclerView,
    btnApply: Button
) {
    pbLoading.visibility = View.GONE
    adapter.element = SoundFontAdapter(
        fetchedList,
        activeSfName.element,
        activeSfFilename,
        isDownloaded,
        { item ->
            updateApplyButtonState(btnApply, isDownloaded, item)
        }
    )
    rvSoundFonts.adapter = adapter.element
    // Sets the button for the adapter's current selection right after attaching, without waiting
    // for a selection callback.
    updateApplyButtonState(btnApply, isDownloaded, adapter.element?.selectedItem)
}

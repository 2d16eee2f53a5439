package com.selrovo.app

import android.app.Dialog
import android.widget.Toast

import com.selrovo.app.data.SoundFontItem

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Shows on the main thread that a SoundFont was applied and closes the dialog. */
internal class MainActivityApplySoundFontDirectlySuccess(
    private val activity: MainActivity,
    private val selected: SoundFontItem,
    private val sfFile: File,
    private val dialog: Dialog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.binding.tvHudSongSinger.text = "SoundFont: " + selected.name
        // File.length() returns 0 if the file is gone.
        Toast.makeText(activity, "✅ Na-apply na ang SoundFont: " + selected.name + " (" + SoundFontItem.formatBytes(sfFile.length()) + ")!", Toast.LENGTH_LONG).show()
        // The user may already have closed the dialog before this block runs.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}

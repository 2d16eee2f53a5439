/*
 * Hands the chosen SoundFont, its target file and the open dialog straight to the activity to
 * apply.
 */
package com.selrovo.app

import android.app.Dialog

import com.selrovo.app.data.SoundFontItem

import java.io.File

internal suspend fun soundFontApplyDirect(
    activity: MainActivity,
    selected: SoundFontItem,
    targetFile: File,
    dialog: Dialog
) {
    activity.applySoundFontDirectly(selected, targetFile, dialog)
}

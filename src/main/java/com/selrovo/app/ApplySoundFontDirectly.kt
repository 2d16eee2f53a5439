/*
 * Reloads a SoundFont into the player, saves which one is active, then switches to the main thread
 * to hand off to a success or error handler. Callers must invoke it from a coroutine, and it may
 * be started off the main thread because it switches to the main dispatcher itself.
 */
package com.selrovo.app

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.selrovo.app.data.SoundFontItem

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.applySoundFontInBackground(
    sfFile: File,
    selected: SoundFontItem,
    dialog: Dialog
) {
    try {
        val reloaded = player.reloadSoundFont(sfFile)
        Log.i(
            "MainActivity",
            "Hot-reloaded SoundFont ${selected.name} (${sfFile.length()} bytes): success=$reloaded"
        )
        // Remember the active SoundFont so it can be restored on the next start
        getSharedPreferences("karaoke_settings", Context.MODE_PRIVATE).edit()
            .putString("active_soundfont_name", selected.name)
            .putString("active_soundfont_filename", sfFile.name)
            .putLong("active_soundfont_size", sfFile.length())
            .apply()
        // Preferences are saved and the success handler runs even when reloaded is false; only a
        // thrown exception reaches the error handler.
        withContext(Dispatchers.Main) {
            MainActivityApplySoundFontDirectlySuccess(this@applySoundFontInBackground, selected, sfFile, dialog).invoke(this)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error applying soundfont", e)
        withContext(Dispatchers.Main) {
            MainActivityApplySoundFontDirectlyError(this@applySoundFontInBackground, e).invoke(this)
        }
    }
}

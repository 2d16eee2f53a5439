package com.selrovo.app

import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

/** Shows on the main thread why a SoundFont could not be applied. */
internal class MainActivityApplySoundFontDirectlyError(
    private val activity: MainActivity,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null message shows as the text "null".
        Toast.makeText(activity, "Error sa pag-apply ng SoundFont: " + e.message, Toast.LENGTH_LONG).show()
    }
}

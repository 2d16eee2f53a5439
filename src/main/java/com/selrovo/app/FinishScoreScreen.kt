/*
 * Pauses 4.5 seconds, then calls stopScoreTheme, clearOsd and playNextReservedSong in order.
 */
package com.selrovo.app

import kotlinx.coroutines.delay

suspend fun MainActivity.finishScoreScreen() {
    delay(4500)
    sfx.stopScoreTheme()
    clearOsd()
    playNextReservedSong()
}

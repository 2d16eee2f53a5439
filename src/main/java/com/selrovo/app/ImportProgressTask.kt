/*
 * Maps song-import progress onto the splash screen, updating the bar, the percentage and the count
 * label on the main thread.
 */
package com.selrovo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportProgressTask(private val current: Int, private val total: Int, private val activity: SplashDownloaderActivity) {
    suspend fun execute() {
        withContext(Dispatchers.Main) {
            // Import fills the 15..85 band. For example, 3 of 10 gives 15 + 210 / 10 = 36, with
            // integer division truncating.
            val pct = 15 + (current * 70 / total)
            activity.binding.progressBar.progress = pct
            activity.binding.tvPercentage.text = "$pct%"
            activity.binding.tvDetail.text = "$current / $total na mga kanta"
        }
    }
}

/*
 * Shows on the main thread whether a server was resolved: a non-null serverUrl reads as online,
 * and null reads as offline.
 */
package com.selrovo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SetServerStatusTask(private val activity: SplashDownloaderActivity, private val serverUrl: String?) {
    suspend fun execute() {
        withContext(Dispatchers.Main) {
            activity.binding.tvServerStatus.text = if (serverUrl != null) "Server: Online" else "Server: Offline"
        }
    }
}

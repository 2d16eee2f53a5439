/*
 * Hands the update info to AppUpdateManager on the main thread with a callback that launches the
 * main activity. When that callback runs is decided by AppUpdateManager.
 */
package com.selrovo.app

import com.selrovo.app.update.AppUpdateInfo
import com.selrovo.app.update.AppUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShowUpdateDialogTask(private val activity: SplashDownloaderActivity, private val updateInfo: AppUpdateInfo) {
    suspend fun execute() {
        withContext(Dispatchers.Main) {
            AppUpdateManager.showUpdateDialogIfAvailable(activity, updateInfo) {
                activity.launchMainActivity()
            }
        }
    }
}

/*
 * Asks the update manager for update info and shows the dialog only when an update exists.
 */
package com.selrovo.app

import com.selrovo.app.update.AppUpdateManager

internal suspend fun MainActivity.checkForAppUpdatesInBackground() {
    val updateInfo = AppUpdateManager.checkUpdate(this)
    if (updateInfo != null && updateInfo.hasUpdate) {
        AppUpdateManager.showUpdateDialogIfAvailable(this, updateInfo)
    }
}

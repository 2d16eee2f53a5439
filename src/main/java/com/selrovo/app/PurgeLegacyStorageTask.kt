/*
 * Runs the karaoke blob reader's legacy public-storage purge and migration on the IO dispatcher,
 * suspending the caller until it finishes.
 */
package com.selrovo.app

import com.selrovo.app.audio.KaraokeBlobReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PurgeLegacyStorageTask(private val activity: SplashDownloaderActivity) {
    suspend fun execute() {
        withContext(Dispatchers.IO) {
            KaraokeBlobReader.purgeAndMigrateLegacyPublicStorage(activity)
        }
    }
}

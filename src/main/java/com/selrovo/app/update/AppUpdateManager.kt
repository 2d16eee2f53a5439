/*
 * Finds the installed version code, asks each update server in turn until one answers 200, and
 * turns that JSON answer into an AppUpdateInfo. showUpdateDialogIfAvailable then shows that info
 * as a dialog that Back cannot dismiss; its buttons either open the download link or call the
 * caller's continuation. checkUpdate does its network work on the IO dispatcher, while the dialog
 * has to be built on the main thread, so callers switch back to the main thread between the two
 * calls.
 */
package com.selrovo.app.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.selrovo.app.SplashDownloaderActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// App updates: asks the server's /api/app/update for a newer version and shows the update dialog.
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"

    /**
     * Asks {server}/api/app/update for a newer version. Without a server, the splash screen's
     * candidate servers are tried in order. Null when no server answers.
     */
    suspend fun checkUpdate(activity: Activity, server: String? = null): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val currentVersion = try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // On Android P and later longVersionCode is cut to an Int, which drops its upper 32
            // bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (e: Exception) {
            // A failed lookup reports version 0, and that is what the server is asked to compare
            // against.
            0
        }
        // The first server that answers 200 with readable JSON wins; a non-200 answer or any
        // exception moves on to the next server.
        for (base in if (server != null) listOf(server) else SplashDownloaderActivity.CANDIDATE_SERVERS) {
            try {
                val conn = URL("$base/api/app/update?current_version=$currentVersion").openConnection() as HttpURLConnection
                conn.connectTimeout = 8_000
                conn.readTimeout = 10_000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "SelroVo-Android")
                conn.setRequestProperty("Accept", "application/json")
                if (conn.responseCode != 200) continue
                // A body that is not a JSON object throws here and falls through to the next
                // server.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                return@withContext AppUpdateInfo(
                    appType = json.optString("app_type"),
                    hasUpdate = json.optBoolean("has_update", false),
                    currentVersionCode = currentVersion,
                    latestVersionCode = json.optInt("latest_version_code", currentVersion),
                    latestVersionName = json.optString("latest_version_name"),
                    downloadUrl = json.optString("download_url"),
                    releaseNotes = json.optString("release_notes"),
                    apkSize = json.optLong("apk_size", 0L)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Update check failed for $base: ${e.message}")
            }
        }
        null
    }

    /**
     * Main thread only. Without an update, onContinue runs at once; otherwise it runs when the
     * user chooses to continue (or the download page cannot be opened).
     */
    fun showUpdateDialogIfAvailable(activity: Activity, info: AppUpdateInfo, onContinue: (() -> Unit)? = null) {
        if (!info.hasUpdate) {
            onContinue?.invoke()
            return
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("New App Update: v${info.latestVersionName}")
            .setMessage(info.releaseNotes.ifBlank { "May bagong bersyon ng Karaoke Pro" })
            .setCancelable(false)
            .setNegativeButton("Magpatuloy") { _, _ -> onContinue?.invoke() }
        // Without a download URL the dialog offers only the continue button.
        if (info.downloadUrl.isNotBlank()) {
            builder.setPositiveButton("I-DOWNLOAD") { _, _ ->
                try {
                    // When the link opens, onContinue is not called and the flow stops here.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
                } catch (e: Exception) {
                    Log.w(TAG, "Cannot open ${info.downloadUrl}", e)
                    onContinue?.invoke()
                }
            }
        }
        builder.show()
    }
}

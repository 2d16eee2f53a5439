/*
 * Fills the SoundFont picker in two passes: rows read from the local database are shown at once,
 * then a list fetched over HTTP replaces them when the response holds a non-empty "soundfonts"
 * array. Only the display steps are switched to Dispatchers.Main, while the database read and the
 * request run in the caller's coroutine context. The adapter and active-name holders are passed
 * unchanged to both show helpers on the activity. The final step runs on every path and hands the
 * last kept list to the empty-state check.
 */
package com.selrovo.app

import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.data.SoundFontItem
import com.selrovo.app.ui.SoundFontAdapter

import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun soundFontDialogLoad(
    activity: MainActivity,
    pbLoading: ProgressBar,
    adapter: Ref.ObjectRef<SoundFontAdapter?>,
    activeSfName: Ref.ObjectRef<String>,
    activeSfFilename: String,
    isDownloaded: (SoundFontItem) -> Boolean,
    rvSoundFonts: RecyclerView,
    btnApply: Button,
    tvEmpty: TextView
) {
    // 1. Load from local DB first immediately
    val dbSoundFonts = activity.db.getSoundFontsFromDb()
    // Starts as the cached rows and is replaced only by a non-empty cloud list, so the final empty
    // check sees whichever list was shown last.
    var fetchedList: List<SoundFontItem> = dbSoundFonts.toMutableList()

    // With no cached rows nothing is drawn here, and the loader stays visible until the cloud list
    // arrives or the final step runs.
    if (fetchedList.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            activity.soundFontDialogShowCached(
                pbLoading,
                adapter,
                fetchedList,
                activeSfName,
                activeSfFilename,
                isDownloaded,
                rvSoundFonts,
                btnApply
            )
        }
    }

    // 2. Fetch from cloud
    val baseApiUrl = "https://soundfont-host.example"
    // Any exception while connecting, reading or parsing is only logged, which leaves the cached
    // rows in place.
    try {
        val url = URL("$baseApiUrl/api/app/soundfonts")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "SelroVo-Android")
        conn.setRequestProperty("Accept", "application/json")

        // A non-200 status skips the update without logging anything.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val reader = conn.inputStream.bufferedReader()
            val responseText = reader.use { it.readText() }

            val json = JSONObject(responseText)
            val array = json.optJSONArray("soundfonts")
            if (array != null && array.length() > 0) {
                val list = mutableListOf<SoundFontItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(SoundFontItem.fromJson(obj))
                }
                if (list.isNotEmpty()) {
                    fetchedList = list

                    withContext(Dispatchers.Main) {
                        activity.soundFontDialogShowCloud(
                            pbLoading,
                            adapter,
                            fetchedList,
                            activeSfName,
                            activeSfFilename,
                            isDownloaded,
                            rvSoundFonts,
                            btnApply
                        )
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.w("MainActivity", "Online soundfonts sync error: ${e.message}")
    }

    withContext(Dispatchers.Main) {
        soundFontDialogEmptyState(pbLoading, fetchedList, tvEmpty)
    }
}

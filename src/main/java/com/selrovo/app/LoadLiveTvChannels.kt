/*
 * Fetches live TV channels and their categories from a list of server base URLs on the IO
 * dispatcher, then publishes them into the caller's shared Ref holders. When the fetch returns no
 * channels, a fixed set of four HLS streams and their three categories is used instead. Once the
 * holders are set, the adapter is refreshed and the category chips are rendered, so the caller
 * sees allChannels, displayedChannels and the chips change together.
 */
package com.selrovo.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.selrovo.app.data.LiveTvChannel
import com.selrovo.app.ui.LiveTvAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadLiveTvChannels(
    tvLoading: TextView,
    allChannels: Ref.ObjectRef<List<LiveTvChannel>>,
    displayedChannels: Ref.ObjectRef<List<LiveTvChannel>>,
    liveTvAdapter: Ref.ObjectRef<LiveTvAdapter>,
    renderCategoryChips: (List<String>) -> Unit
) {
    val cloudDomain = "https://karaoke.example"
    // Uses a fixed LAN address when there is no remote server or it reports no IP; the value fills
    // the last two candidates.
    val hostIp = remoteServer?.getLocalIpAddress() ?: "192.168.1.4"
    
    // The candidates are passed in this order: the cloud domain, the Android emulator's alias for
    // the development host with and without port 8000, then hostIp the same two ways.
    val baseCandidates = listOf(
        cloudDomain,
        "http://10.0.2.2:8000",
        "http://10.0.2.2",
        "http://$hostIp:8000",
        "http://$hostIp"
    )

    // These are plain vars so the values set inside the IO block are still readable after
    // withContext returns.
    var fetchedChannels = emptyList<LiveTvChannel>()
    var fetchedCategories = emptyList<String>()

    // Only the fetch runs on IO; the view updates below run back on the caller's dispatcher, so
    // the caller must be on the main thread.
    withContext(Dispatchers.IO) {
        val result = fetchLiveTvChannels(baseCandidates)
        fetchedChannels = result.first
        fetchedCategories = result.second
    }

    // The loading text is hidden whether or not the fetch found anything.
    tvLoading.visibility = View.GONE

    // Built-in channels when nothing could be loaded
    if (fetchedChannels.isEmpty()) {
        fetchedChannels = listOf(
            LiveTvChannel(
                id = 1L,
                name = "Red Bull TV",
                category = "Sports & Action",
                streamUrl = "https://rbmn-live.akamaized.net/hls/live/590964/BoRB-AT/master.m3u8",
                streamType = "hls",
                logoUrl = "https://images.redbull.com/shape/static/redbull-logo-icon.png",
                sortOrder = 1,
                isActive = true
            ),
            LiveTvChannel(
                id = 2L,
                name = "NASA TV HD",
                category = "Science & Space",
                streamUrl = "https://ntv1.akamaized.net/hls/live/2014075/NASA-NTV1-HLS/master.m3u8",
                streamType = "hls",
                logoUrl = "https://upload.wikimedia.org/wikipedia/commons/e/e5/NASA_logo.svg",
                sortOrder = 2,
                isActive = true
            ),
            LiveTvChannel(
                id = 3L,
                name = "DW News English HD",
                category = "News & Current Affairs",
                streamUrl = "https://dwamdstream102.akamaized.net/hls/live/2015525/dwstream102/index.m3u8",
                streamType = "hls",
                logoUrl = "https://upload.wikimedia.org/wikipedia/commons/7/75/Deutsche_Welle_Logo.svg",
                sortOrder = 3,
                isActive = true
            ),
            LiveTvChannel(
                id = 4L,
                name = "France 24 English HD",
                category = "News & Current Affairs",
                streamUrl = "https://static.france24.com/live/F24_EN_LO_HLS/live_tv.m3u8",
                streamType = "hls",
                logoUrl = "https://upload.wikimedia.org/wikipedia/commons/8/87/France_24_logo.svg",
                sortOrder = 4,
                isActive = true
            )
        )
        // Keep this list in step with the category fields of the built-in channels above, or the
        // chips and channels will disagree.
        fetchedCategories = listOf("Sports & Action", "Science & Space", "News & Current Affairs")
    }

    // Both holders point at the same list, which is also what the adapter receives.
    allChannels.element = fetchedChannels
    displayedChannels.element = fetchedChannels
    liveTvAdapter.element?.updateData(displayedChannels.element)

    renderCategoryChips(
        fetchedCategories
    )
}

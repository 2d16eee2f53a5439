package com.selrovo.app

import android.widget.ProgressBar
import android.widget.TextView

import com.selrovo.app.data.SoundFontItem

/**
 * Must run on Main. For example, pct 42 shows "42%" and the status "Idinodownload: <name> (42%)".
 * The byte strings appear exactly as passed.
 */
internal suspend fun soundFontDownloadProgress(
    pbDownload: ProgressBar,
    pct: Int,
    tvDownloadPercent: TextView,
    tvDownloadBytes: TextView,
    dlFormatted: String,
    totFormatted: String,
    tvDownloadStatus: TextView,
    selected: SoundFontItem
) {
    // Updates the progress bar, percentage, byte counts and status text of the download
    pbDownload.progress = pct
    tvDownloadPercent.text = "$pct%"
    tvDownloadBytes.text = "$dlFormatted / $totFormatted"
    tvDownloadStatus.text = "Idinodownload: ${selected.name} ($pct%)"
}

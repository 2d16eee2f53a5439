/*
 * Updates a download's progress bar and its byte label; the percent comes from the caller and is
 * not computed from the byte counts.
 */
package com.selrovo.app

fun MainActivity.downloadSingleBgvProgress(
    pbProgress: android.widget.ProgressBar,
    percent: Int,
    tvBytes: android.widget.TextView,
    downloaded: Long,
    totalBytes: Long
) {
    pbProgress.progress = percent
    tvBytes.text = "${com.selrovo.app.data.SoundFontItem.formatBytes(downloaded)} / " +
            "${com.selrovo.app.data.SoundFontItem.formatBytes(totalBytes)} (${percent}%)"
}

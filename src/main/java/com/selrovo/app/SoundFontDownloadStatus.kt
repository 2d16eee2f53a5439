/*
 * Sets the download status text to name the SoundFont being fetched.
 */
package com.selrovo.app

import android.widget.TextView

import com.selrovo.app.data.SoundFontItem

internal suspend fun soundFontDownloadStatus(tvDownloadStatus: TextView, selected: SoundFontItem) {
    tvDownloadStatus.text = "Idinodownload ang ${selected.name}..."
}

/*
 * Holds one song record and works out its display text and its KTV, MTV or blob type from its
 * fields each time they are read.
 */
package com.selrovo.app.data

data class Song(
    val code: Int,
    val title: String,
    val singer: String,
    val filename: String,
    val ext: String,
    val size: Long,
    val sectorPos: Int = 0,
    val sectorSize: Int = 0,
    val language: String = "",
    val style: String = "",
    var isFavorite: Boolean = false,
    var playCount: Int = 0,
) {
    val cleanTitle: String get() = title.removePrefix("#").trim()
    /**
     * A blank singer or "Unknown" shows only the cleaned title, so "#Hello " by "Unknown" shows
     * "Hello".
     */
    val displayName: String get() = if (singer.isNotBlank() && singer != "Unknown") "$cleanTitle - $singer" else cleanTitle
    /**
     * Pads to at least five digits, so 42 becomes "00042" and 123456 stays unchanged.
     */
    val codeFormatted: String get() = String.format("%05d", code)
    val isKtv: Boolean get() = style.equals("KTV", ignoreCase = true) || language.equals("KTV", ignoreCase = true) || code in 200000..299999
    /**
     * KTV comes first, so a KTV-styled mp4 counts only as KTV.
     */
    val isMtv: Boolean get() = !isKtv && (ext.equals("mp4", ignoreCase = true) || ext.equals("mkv", ignoreCase = true) || style.equals("MTV", ignoreCase = true) || code in 100000..199999)
    val isBlob: Boolean get() = sectorSize > 0 || ext.equals("blob", ignoreCase = true)
}

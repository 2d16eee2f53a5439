/*
 * Turns one sound font catalog entry from JSON into an immutable record. It accepts either of two
 * naming schemes for the size fields. It also works out a readable size label and the local file
 * name the download is saved under. fromJson calls formatBytes only when the JSON carries no
 * preformatted size text.
 */
package com.selrovo.app.data

import java.util.Locale
import org.json.JSONObject

data class SoundFontItem(
    val id: Int,
    val name: String,
    val description: String,
    val filename: String,
    val fileSize: Long,
    val fileSizeFormatted: String,
    val isDefault: Boolean,
    val downloadUrl: String
) {
    companion object {
        fun fromJson(json: JSONObject): SoundFontItem {
            // "file_size" wins whenever the key exists, even when its value is not numeric:
            // optLong then yields 0 and "size" is never read.
            val rawSize = if (json.has("file_size")) {
                json.optLong("file_size", 0L)
            } else {
                json.optLong("size", 0L)
            }
            return SoundFontItem(
                id = json.optInt("id", 0),
                name = json.optString("name", "Unknown SoundFont"),
                description = json.optString("description", ""),
                filename = json.optString("filename", "soundfont.sf2"),
                fileSize = rawSize,
                fileSizeFormatted = if (json.optString("file_size_formatted").isNotBlank()) {
                    json.optString("file_size_formatted")
                } else if (json.optString("size_formatted").isNotBlank()) {
                    json.optString("size_formatted")
                } else if (rawSize > 0L) {
                    formatBytes(rawSize)
                } else {
                    ""
                },
                isDefault = json.optBoolean("is_default", false),
                downloadUrl = json.optString("download_url", "")
            )
        }

        /**
         * Uses binary units, so 5,242,880 bytes prints "5.0 MB", and 1,610,612,736 bytes is 1536
         * MB, which prints "1.50 GB". Locale.US keeps the dot as decimal separator on every
         * device.
         */
        fun formatBytes(bytes: Long): String {
            if (bytes <= 0L) return "0 MB"
            val mb = bytes.toDouble() / (1024.0 * 1024.0)
            return if (mb >= 1024.0) {
                String.format(Locale.US, "%.2f GB", mb / 1024.0)
            } else {
                String.format(Locale.US, "%.1f MB", mb)
            }
        }
    }

    fun getLocalFilename(): String {
        // Ids of 1 or below, and the plain default name, all map to one shared file, so such
        // entries overwrite each other on disk.
        return if (id <= 1 || filename.equals("soundfont.sf2", ignoreCase = true)) {
            "soundfont.sf2"
        } else {
            val safeName = filename.lowercase().trim().replace(" ", "_")
            // The id prefix keeps entries with equal names apart. For example, id 7 with "My
            // Piano" becomes "sf_7_my_piano.sf2", and the extension is added only when missing.
            if (safeName.endsWith(".sf2")) "sf_${id}_$safeName" else "sf_${id}_$safeName.sf2"
        }
    }
}

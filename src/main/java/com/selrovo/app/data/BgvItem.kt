/*
 * Describes one downloadable background video and derives a display label, an icon and its on-disk
 * location from the stored fields. Unknown categories fall back to the raw category string and a
 * generic icon.
 */
package com.selrovo.app.data

import java.io.File

data class BgvItem(
    val id: String,
    val name: String,
    val category: String,
    val filename: String,
    val fileSize: Long,
    val relativePath: String,
    val downloadUrl: String,
    val isCustom: Boolean = false
) {
    val fileSizeFormatted: String
        get() = SoundFontItem.formatBytes(fileSize)

    val categoryDisplayName: String
        get() = when (category) {
            "Motion" -> "Motion Graphics"
            "Nature" -> "Nature Scenery"
            "3D" -> "3D Dancers"
            "Custom" -> "Custom Imported"
            else -> category
        }

    val categoryIcon: String
        get() = when (category) {
            "Motion" -> "🌌"
            "Nature" -> "🌲"
            "3D" -> "💃"
            "Custom" -> "📱"
            else -> "🎬"
        }

    /**
     * A relativePath containing a slash is resolved directly under bgvDir; otherwise the file sits
     * in a folder named after the category, e.g. category "Nature" and filename "a.mp4" give
     * bgvDir/Nature/a.mp4.
     */
    fun getLocalFile(bgvDir: File): File {
        return if (relativePath.contains("/")) {
            File(bgvDir, relativePath)
        } else {
            File(File(bgvDir, category), filename)
        }
    }
}

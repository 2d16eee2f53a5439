/*
 * Caches JSON text in files under the app cache directory, one file per key, named after the key's
 * String hash code. putCachedJson writes a temp file and renames it into place. getCachedJson
 * returns the text only if the file exists, is non-empty and is no older than maxAgeHours;
 * otherwise it returns null. Errors on either path are swallowed.
 */
package com.selrovo.app.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream

object CinemaDataCacheManager {
    private const val CACHE_DIR_NAME = "tmdb_api_cache"

    fun getCachedJson(context: Context, urlKey: String, maxAgeHours: Long = 12): String? {
        try {
            val dir = File(context.cacheDir, CACHE_DIR_NAME)
            if (!dir.exists()) return null

            // Filename derived from the key's hash code
            val safeHash = urlKey.hashCode().toString()
            val file = File(dir, "$safeHash.json")

            if (!file.exists() || file.length() == 0L) return null

            // Check age
            val ageMs = System.currentTimeMillis() - file.lastModified()
            // The default of 12 hours gives 12 × 3,600,000 = 43,200,000 ms, and age is measured
            // from the file's last-modified time.
            val maxAgeMs = maxAgeHours * 60L * 60L * 1000L
            if (ageMs > maxAgeMs) {
                return null // Cache expired
            }

            return file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            return null
        }
    }

    fun putCachedJson(context: Context, urlKey: String, jsonText: String) {
        try {
            val dir = File(context.cacheDir, CACHE_DIR_NAME)
            dir.mkdirs()

            val safeHash = urlKey.hashCode().toString()
            val file = File(dir, "$safeHash.json")

            // Temp file to write completely
            val tmpFile = File(dir, "$safeHash.tmp")
            FileOutputStream(tmpFile).use { it.write(jsonText.toByteArray(Charsets.UTF_8)) }

            if (file.exists()) file.delete()
            tmpFile.renameTo(file)
        } catch (e: Exception) {
            // ignore
        }
    }
}

/*
 * Returns a backdrop bitmap for a URL. It first tries a cached PNG-named file for that URL and
 * uses it if it exists and decodes. Otherwise it downloads the image, moves it into the cache name
 * and decodes it. A non-200 reply or any exception gives null.
 */
package com.selrovo.app

internal fun loadHeroBackdropBitmap(activity: CinemaActivity, urlStr: String): android.graphics.Bitmap? {
    return try {
        val cacheDir = java.io.File(activity.cacheDir, "tmdb_posters")
        cacheDir.mkdirs()
        // The cache name comes from String.hashCode, so two URLs with equal hashes share one cache
        // file.
        val safeHash = urlStr.hashCode().toString()
        val cachedFile = java.io.File(cacheDir, "hero_${safeHash}.png")
        if (cachedFile.exists() && cachedFile.length() > 0) {
            val cachedBmp = android.graphics.BitmapFactory.decodeFile(cachedFile.absolutePath)
            if (cachedBmp != null) return cachedBmp
        }

        val url = java.net.URL(urlStr)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 6000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        if (conn.responseCode == 200) {
            // The download goes to a .tmp file first, so an interrupted copy leaves the cached
            // name, which the check above trusts, untouched.
            val tmpFile = java.io.File(cacheDir, "hero_${safeHash}.tmp")
            conn.inputStream.use { inputStream ->
                java.io.FileOutputStream(tmpFile).use { fos ->
                    inputStream.copyTo(fos)
                }
            }
            if (tmpFile.exists() && tmpFile.length() > 0) {
                if (cachedFile.exists()) cachedFile.delete()
                tmpFile.renameTo(cachedFile)
                android.graphics.BitmapFactory.decodeFile(cachedFile.absolutePath)
            } else null
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

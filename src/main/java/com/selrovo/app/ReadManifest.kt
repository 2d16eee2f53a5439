/*
 * Fetches the app manifest over HTTP with fixed timeouts and parses it as JSON. Any failure
 * (connection error, non-200 status, a body that is not an object, a parse error) gives null and a
 * warning log.
 */
package com.selrovo.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Blocking read of {baseUrl}/api/app/manifest; null when the server does not answer 200 with a
 * JSON object.
 */
internal fun readManifest(baseUrl: String): JSONObject? {
    return try {
        val conn = URL("$baseUrl/api/app/manifest").openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 10_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "SelroVo-Android")
        conn.setRequestProperty("Accept", "application/json")
        if (conn.responseCode != 200) return null
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        // A body not starting with a brace, such as an HTML error page, gives null without being
        // parsed.
        if (body.trim().startsWith("{")) JSONObject(body) else null
    } catch (e: Exception) {
        Log.w("SplashDownloader", "Manifest read failed for $baseUrl: ${e.message}")
        null
    }
}

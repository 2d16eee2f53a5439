package com.selrovo.app

import com.selrovo.app.data.LiveTvChannel
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetch danh sach live TV tu cac dia chi ung vien, dung o dia chi dau tien tra ve du lieu hop le.
 * Tra ve cap (danh sach kenh, danh sach the loai); rong neu khong dia chi nao tra ve du lieu.
 */
suspend fun fetchLiveTvChannels(
    candidateBases: List<String>
): Pair<List<LiveTvChannel>, List<String>> {
    var fetchedChannels = emptyList<LiveTvChannel>()
    var fetchedCategories = emptyList<String>()
    // Bases are tried in order. The loop stops at the first one that answers 200 with parseable
    // JSON, even if it lists no channels.
    for (base in candidateBases) {
        var conn: HttpURLConnection? = null
        try {
            val apiUrl = "$base/api/app/livetv"
            conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                // A dead base costs at most about 3 s to connect plus 4 s to read before the next
                // is tried.
                connectTimeout = 3000
                readTimeout = 4000
                setRequestProperty("User-Agent", "SelroVo-Android")
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) continue
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val arr = json.optJSONArray("channels")
            // A missing or empty array leaves the previous channel list in place.
            if (arr != null && arr.length() > 0) {
                val list = mutableListOf<LiveTvChannel>()
                for (i in 0 until arr.length()) {
                    list.add(LiveTvChannel.fromJson(arr.getJSONObject(i)))
                }
                fetchedChannels = list
            }
            val catArr = json.optJSONArray("categories")
            if (catArr != null) {
                val cats = mutableListOf<String>()
                for (i in 0 until catArr.length()) {
                    cats.add(catArr.getString(i))
                }
                fetchedCategories = cats
            }
            break
        } catch (e: Exception) {
            continue
        } finally {
            conn?.disconnect()
        }
    }
    return Pair(fetchedChannels, fetchedCategories)
}

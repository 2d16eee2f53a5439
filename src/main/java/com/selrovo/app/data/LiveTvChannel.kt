/*
 * Builds a live TV channel from a JSON object, giving each missing field a default so that a
 * partial record still produces a channel.
 */
package com.selrovo.app.data

import org.json.JSONObject

data class LiveTvChannel(
    val id: Long,
    val name: String,
    val category: String,
    val streamUrl: String,
    val streamType: String = "hls",
    val logoUrl: String? = null,
    val sortOrder: Int = 0,
    val isActive: Boolean = true,
) {
    companion object {
        /**
         * Stream type is lowercased, so "HLS" becomes "hls". A missing or blank logo_url becomes
         * null, while a missing stream_url stays an empty string.
         */
        fun fromJson(json: JSONObject): LiveTvChannel {
            return LiveTvChannel(
                id = json.optLong("id", 0),
                name = json.optString("name", "Channel"),
                category = json.optString("category", "General"),
                streamUrl = json.optString("stream_url", ""),
                streamType = json.optString("stream_type", "hls").lowercase(),
                logoUrl = json.optString("logo_url").ifBlank { null },
                sortOrder = json.optInt("sort_order", 0),
                isActive = json.optBoolean("is_active", true),
            )
        }
    }
}

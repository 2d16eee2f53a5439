package com.selrovo.app.ui

// TV 剧集项
data class TvEpisodeItem(
    val episodeNumber: Int,
    val title: String,
    val overview: String = ""
)

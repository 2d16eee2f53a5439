package com.selrovo.app.audio

/**
 * One lyric line; times are in milliseconds. Each syllable's char indices point into fullText.
 */
data class LyricLine(
    val fullText: String,
    val startMs: Long,
    val endMs: Long,
    val syllables: List<TimedSyllable>
)

package com.selrovo.app.audio

/**
 * Tempo falls back to 120 BPM unless a caller passes one.
 */
data class ParsedKaraokeSong(
    val durationMs: Long,
    val lines: List<LyricLine>,
    val tempoBpm: Int = 120
)

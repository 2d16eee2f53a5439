/*
 * Pairs a syllable's text with its millisecond span, character range and a target MIDI note that
 * defaults to 60.
 */
package com.selrovo.app.audio

data class TimedSyllable(
    val text: String,
    val startMs: Long,
    val endMs: Long,
    val charStartIndex: Int,
    val charEndIndex: Int,
    val targetMidiNote: Int = 60
)

/*
 * Reads a Standard MIDI File as bytes and turns its lyric or text meta events into timed lines of
 * syllables. One pass over every track chunk records tempo changes into a shared map, and keeps
 * lyric events, text events and the track name for each track. It then picks one source of words,
 * drops credit and metadata tokens, and converts each event's tick to milliseconds through the
 * tempo map. Finally it groups syllables into lines by markers, pauses and length. Every rejection
 * returns a 180000 ms song with no lines.
 */
package com.selrovo.app.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Synchronous MIDI lyric parser.
 *
 * Extracts lyrics from Standard MIDI Files by reading
 * Text meta‑events (type 0x01), Lyric events (0x05)
 * and Tempo changes for precise time calculations.
 *
 * No Android dependencies — pure JVM logic only.
 */
object MidiLyricParser {

    /**
     * Checks if a MIDI file contains lyrics.
     */
    fun hasLyrics(file: File): Boolean {
        // Missing files and files under 100 bytes are rejected without reading. True means the
        // full parse passed all of its count and span checks, since a rejected parse yields no
        // lines.
        if (!file.exists() || file.length() < 100) return false
        return try {
            val song = parse(file)
            song.lines.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Parses a MIDI file and returns a [ParsedKaraokeSong].
     */
    fun parse(file: File): ParsedKaraokeSong {
        // Read and parse exceptions both give the same empty 180000 ms song that the byte parser
        // returns on rejection.
        return try {
            parse(file.readBytes())
        } catch (e: Exception) {
            ParsedKaraokeSong(180000L, emptyList())
        }
    }

    /**
     * Parses MIDI bytes.
     */
    fun parse(bytes: ByteArray): ParsedKaraokeSong {
        // The 14 bytes are the four-byte tag, the four-byte length and three 16-bit fields;
        // anything shorter cannot hold a header.
        if (bytes.size < 14) return ParsedKaraokeSong(180000L, emptyList())

        var pos = 0

        // ── Parse MThd header ──
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val magic = ByteArray(4)
        buf.get(magic)
        if (String(magic) != "MThd") {
            return ParsedKaraokeSong(180000L, emptyList())
        }
        // The declared header length is used rather than assumed, so longer headers are skipped
        // correctly.
        val headerLen = buf.int          // typically 6
        buf.short                         // format, not used
        val numTracks = buf.short.toInt()
        val division = buf.short.toInt()  // ticks per quarter note
        // A non-positive division, meaning the top bit is set in the signed short, is replaced by
        // 120 ticks per quarter.
        val ticksPerQuarter = if (division > 0) division else 120

        // With the usual header length of 6, the first track chunk starts at byte 14.
        pos = 8 + headerLen // skip remaining header data

        // ── Parse tempo & events across all tracks ──
        val tempoMap = mutableListOf<Pair<Long, Long>>() // (absoluteTick, microsecondsPerQuarter)
        // This entry makes any tick before the first tempo event convert at 500000 microseconds
        // per quarter.
        tempoMap += Pair(0L, 500_000L) // default 120 BPM
        val parsedTracks = mutableListOf<ParsedTrack>()
        var trackIdx = 0

        // Scanning stops at the declared track count, when fewer than 8 bytes remain, or at the
        // first chunk not tagged MTrk.
        while (trackIdx < numTracks && pos + 8 <= bytes.size) {
            val trkMagic = String(bytes, pos, 4)
            if (trkMagic != "MTrk") break
            val trkLen = ((bytes[pos + 4].toInt() and 0xFF) shl 24) or
                          ((bytes[pos + 5].toInt() and 0xFF) shl 16) or
                          ((bytes[pos + 6].toInt() and 0xFF) shl 8) or
                          (bytes[pos + 7].toInt() and 0xFF)
            pos += 8

            var trkPos = pos
            val trkEnd = pos + trkLen
            // The outer position jumps to the chunk end now, so the next track starts there
            // however far the event loop reads.
            pos = trkEnd

            val parsedTrk = ParsedTrack()
            var absoluteTick = 0L
            // Running status and absolute time are per track and start fresh in each chunk.
            var runningStatus = 0

            while (trkPos < trkEnd && trkPos < bytes.size) {
                // Read variable-length delta time
                var delta = 0L
                // Variable-length quantity: seven bits per byte, with the high bit meaning more
                // follows; bytes 0x81 0x00 give 128 ticks.
                while (trkPos < trkEnd && trkPos < bytes.size) {
                    val b = bytes[trkPos].toInt() and 0xFF
                    trkPos++
                    delta = (delta shl 7) or (b and 0x7F).toLong()
                    if (b and 0x80 == 0) break
                }
                absoluteTick += delta
                // A delta that reaches the chunk end leaves no event to read, so the track ends.
                if (trkPos >= trkEnd) break

                if (trkPos >= bytes.size) break
                var status = bytes[trkPos].toInt() and 0xFF
                // A data byte here is left unread so it becomes the first data byte under the
                // reused running status.
                if (status >= 0x80) {
                    trkPos++
                    // System and meta messages cancel running status
                    runningStatus = if (status < 0xF0) status else 0
                } else {
                    if (runningStatus == 0) {
                        // Stray data byte without running status: skip it
                        trkPos++
                        continue
                    }
                    status = runningStatus
                }

                // Channel messages are skipped by their fixed data length. Only 0xFF, 0xF0 and
                // 0xF7 are read further, and other system bytes consume nothing more.
                when (status and 0xF0) {
                    0x80, 0x90, 0xA0, 0xB0, 0xE0 -> {
                        trkPos += 2 // note on/off, aftertouch, CC, pitch bend
                    }
                    0xC0, 0xD0 -> {
                        trkPos += 1 // program change, channel pressure
                    }
                    0xF0 -> {
                        when (status) {
                            0xFF -> {
                                // Meta Event
                                if (trkPos >= trkEnd || trkPos >= bytes.size) break
                                val metaType = bytes[trkPos].toInt() and 0xFF
                                trkPos++

                                // Read variable-length meta data length
                                var metaLen = 0
                                while (trkPos < trkEnd && trkPos < bytes.size) {
                                    val b = bytes[trkPos].toInt() and 0xFF
                                    trkPos++
                                    metaLen = (metaLen shl 7) or (b and 0x7F)
                                    if (b and 0x80 == 0) break
                                }

                                // A meta length running past the chunk or the array ends parsing
                                // of this track.
                                if (trkPos + metaLen > bytes.size || trkPos + metaLen > trkEnd) {
                                    break
                                }

                                val metaData = bytes.copyOfRange(trkPos, trkPos + metaLen)
                                trkPos += metaLen

                                when (metaType) {
                                    0x51 -> { // Tempo
                                        if (metaData.size >= 3) {
                                            // The three bytes form a big-endian value in
                                            // microseconds per quarter, stored with the tick where
                                            // it occurs; tempos from every track share one map.
                                            val tempo = ((metaData[0].toLong() and 0xFF) shl 16) or
                                                         ((metaData[1].toLong() and 0xFF) shl 8) or
                                                         (metaData[2].toLong() and 0xFF)
                                            tempoMap.add(Pair(absoluteTick, tempo))
                                        }
                                    }
                                    0x01 -> { // Text
                                        try {
                                            // ISO-8859-1 maps each byte to one character, so no
                                            // byte is lost; empty texts are not stored.
                                            val text = String(metaData, Charsets.ISO_8859_1)
                                            if (text.isNotEmpty()) {
                                                parsedTrk.events01 += RawLyricEvent(absoluteTick, text, metaType)
                                            }
                                        } catch (e: Exception) {
                                            // skip unparseable text
                                        }
                                    }
                                    0x05 -> { // Lyric
                                        try {
                                            val text = String(metaData, Charsets.ISO_8859_1)
                                            if (text.isNotEmpty()) {
                                                parsedTrk.events05 += RawLyricEvent(absoluteTick, text, metaType)
                                            }
                                        } catch (e: Exception) {
                                            // skip unparseable text
                                        }
                                    }
                                    0x03 -> { // Track name
                                        try {
                                            // When a track has several name events, the last one
                                            // wins.
                                            parsedTrk.name = String(metaData, Charsets.ISO_8859_1).trim()
                                        } catch (e: Exception) {
                                            // skip
                                        }
                                    }
                                }
                            }
                            // SysEx payload length is a variable-length quantity, and the payload
                            // is skipped unread.
                            0xF0, 0xF7 -> {
                                // SysEx — skip
                                var len = 0
                                while (trkPos < trkEnd && trkPos < bytes.size) {
                                    val b = bytes[trkPos].toInt() and 0xFF
                                    trkPos++
                                    len = (len shl 7) or (b and 0x7F)
                                    if (b and 0x80 == 0) break
                                }
                                trkPos += len
                            }
                        }
                    }
                }
            }

            parsedTracks += parsedTrk
            trackIdx++
        }

        // Sort tempo map
        if (tempoMap.size > 1) {
            // sortBy is stable, so the default tick-0 entry stays ahead of a file tempo at tick 0,
            // which then replaces it in tickToMillis.
            tempoMap.sortBy { it.first }
        }

        // ──────────────────────────────────────────────────────────
        // SELECTION LOGIC:
        // ──────────────────────────────────────────────────────────
        val junkTokens = setOf(
            "", "", "", "", "untitled",
            "drums", "bass", "piano", "guitar", "",
            "strings", "", "melody", "track", "tempo",
            "wind", "cello", "", "strin", "str2", "stacc", "lead",
            "brass", "flute", "synth", "master", "percussion", "organ",
            "horn", "snare", "hihat", "kick", "cymbal", "",
            "chorus fx", "reverb"
        )

        // Prioritize Type 5 lyrics across all tracks.
        var allEvents05 = parsedTracks
            .flatMap { it.events05 }
            .sortedBy { it.tick }

        // Find candidates for dedicated lyric tracks by keyword in track name
        val lyricsNamedTrack = parsedTracks.find { t ->
            val nameLower = t.name.lowercase()
            (nameLower.contains("word") || nameLower.contains("lyric") || nameLower.contains("karaoke") || 
             nameLower.contains("soft karaoke") || nameLower.contains("vocal")) && t.events01.size >= 10
        }

        // Fallback: the track with the most usable Type 1 events
        val maxEvents01Track = parsedTracks.maxByOrNull { t ->
            t.events01.count { !isMetadataOrJunk(junkTokens, it.text) }
        }

        // Ten or more lyric events across all tracks are used as they are. Otherwise, a track
        // whose name matches a keyword and has at least 10 raw text events is used. Failing that,
        // the track with the most non-junk text events is used if it has 15 or more, or else no
        // words at all.
        if (allEvents05.size < 10) {
            if (lyricsNamedTrack != null) {
                // A track named as the lyric track supplies the words exclusively
                allEvents05 = lyricsNamedTrack.events01.sortedBy { it.tick }
            } else if (maxEvents01Track != null) {
                // The count is taken again because maxByOrNull returns a top track even when its
                // count is zero.
                val validWordCount = maxEvents01Track.events01.count { !isMetadataOrJunk(junkTokens, it.text) }
                if (validWordCount >= 15) {
                    allEvents05 = maxEvents01Track.events01.sortedBy { it.tick }
                } else {
                    allEvents05 = emptyList()
                }
            } else {
                allEvents05 = emptyList()
            }
        }

        // Filter out ONLY status/metadata tokens and credits, keeping chorus words!
        val lyricEvents = allEvents05.filter { !isMetadataOrJunk(junkTokens, it.text) }
        // Junk is filtered only after the source is chosen, so a chosen source can still fail here
        // with fewer than 10 usable events.
        if (lyricEvents.size < 10) {
            return ParsedKaraokeSong(180000L, emptyList())
        }

        // ──────────────────────────────────────────────────────────
        // Group syllables into lines
        // ──────────────────────────────────────────────────────────
        val resultLines = mutableListOf<LyricLine>()
        // Each token pairs its start in milliseconds with its text; lastTokenTime tracks the most
        // recent kept token for gap checks.
        var lineTokens = mutableListOf<Pair<Long, String>>()
        var lastTokenTime = 0L

        for (ev in lyricEvents) {
            val rawTxt = ev.text
            val absMs = tickToMillis(tempoMap, ticksPerQuarter, ev.tick)
            val currentLineLen = lineTokens.sumOf { it.second.length }

            // A leading backslash or a doubled newline always starts a new line. A leading slash
            // or a single CR or LF does so only once the current line holds 26 or more characters.
            val explicitLineBreak = rawTxt.startsWith("\\") || rawTxt.contains("\n\n") || rawTxt.contains("\r\r")
            val naturalBarBreak = lineTokens.isNotEmpty() && (absMs - lastTokenTime) >= 2200L
            val midiLineBreak = rawTxt.startsWith("/") || rawTxt.contains("\r") || rawTxt.contains("\n")

            // For example, a 46-character line followed by a token 400 ms after the last one
            // breaks, as does any gap of 2200 ms or more.
            val shouldBreak = lineTokens.isNotEmpty() && (explicitLineBreak || naturalBarBreak || (midiLineBreak && currentLineLen >= 26) || (currentLineLen >= 46 && (absMs - lastTokenTime) >= 350L))

            if (shouldBreak) {
                val line = buildLyricLine(lineTokens)
                if (line != null) resultLines.add(line)
                lineTokens = mutableListOf()
            }

            // Strip carriage returns and newline characters inside tokens
            val cleanTxt = rawTxt.replace("\r", "").replace("\n", "").trimStart('/', '\\')
            if (cleanTxt.isNotEmpty()) {
                lineTokens.add(Pair(absMs, cleanTxt))
                lastTokenTime = absMs
            }
        }

        // Push remaining tokens
        if (lineTokens.isNotEmpty()) {
            val line = buildLyricLine(lineTokens)
            if (line != null) resultLines.add(line)
        }

        // Fewer than three lines count as no usable lyrics.
        if (resultLines.size < 3) {
            return ParsedKaraokeSong(180000L, emptyList())
        }

        // Verify span sanity (at least 15 seconds)
        val firstLineMs = resultLines.first().startMs
        val lastLineMs = resultLines.last().endMs
        // A first line starting at 5000 ms and a last line ending at 18000 ms span 13000 ms, so
        // the song is rejected.
        if (lastLineMs - firstLineMs < 15000L) {
            return ParsedKaraokeSong(180000L, emptyList())
        }

        // The reported duration pads the last line's end by 3000 ms.
        val totalDuration = resultLines.last().endMs + 3000L
        return ParsedKaraokeSong(totalDuration, resultLines)
    }

    /**
     * Converts MIDI ticks to milliseconds using tempo map.
     */
    private fun tickToMillis(tempoMap: List<Pair<Long, Long>>, ticksPerQuarter: Int, targetTick: Long): Long {
        // The map is walked in tick order, adding the time of each segment at the tempo in force
        // before it.
        var accMs = 0.0
        var lastTick = 0L
        var prevTempo = 500_000L

        for (t in tempoMap) {
            // Tempo entries at or after the target tick do not affect it, so target tick 0 yields
            // 0.
            if (t.first >= targetTick) break
            val dtTicks = t.first - lastTick
            // Milliseconds are ticks times microseconds per quarter divided by ticks per quarter
            // times 1000; 960 ticks at 500000 with 480 per quarter give 1000 ms.
            accMs += dtTicks.toDouble() * prevTempo / (ticksPerQuarter * 1000.0)
            lastTick = t.first
            prevTempo = t.second
        }

        val remainingTicks = targetTick - lastTick
        accMs += remainingTicks.toDouble() * prevTempo / (ticksPerQuarter * 1000.0)
        // The fractional part is truncated toward zero.
        return accMs.toLong()
    }

    private fun isMetadataOrJunk(junkTokens: Set<String>, s: String): Boolean {
        // Empty text is junk, but whitespace-only tokens are kept because they separate words.
        if (s.isEmpty()) return true
        // Allow spaces through
        if (s.isBlank()) return false

        val clean = s.trim().lowercase()
        if (clean.isEmpty()) return false
        // These prefixes, the exact set entries, and the credit and web-address phrases below mark
        // a token as non-lyric.
        if (clean.startsWith("@") || clean.startsWith("kmidi") || clean.startsWith("midi")) return true

        // Direct set lookups
        if (junkTokens.contains(clean)) return true

        // Credits and web addresses
        return clean.contains("sequenced by") || clean.contains("arranged by") ||
               clean.contains("copyright") || clean.contains("all rights reserved") ||
               clean.contains("email:") || clean.contains("http:") ||
               clean.contains(".net") || clean.contains(".org") ||
               clean.contains("words & music") || clean.contains("words and music") ||
               clean.contains("transcribed by") || clean.contains("karaoke version")
    }

    private fun buildLyricLine(tokens: List<Pair<Long, String>>): LyricLine? {
        if (tokens.isEmpty()) return null
        // Only blank tokens at the two ends are removed; blank tokens inside the line stay as
        // spacing.
        val cleanStart = tokens.dropWhile { it.second.isBlank() }
        val cleanEnd = cleanStart.dropLastWhile { it.second.isBlank() }
        if (cleanEnd.isEmpty()) return null

        val sb = StringBuilder()
        val syllables = mutableListOf<TimedSyllable>()
        for (idx in cleanEnd.indices) {
            val (time, rawTxt) = cleanEnd[idx]
            var txt = rawTxt
            
            // Drop leading spaces at the line start, since fullText is trimmed; collapse duplicate
            // spaces; add a space after punctuation
            if ((sb.isEmpty() || sb.endsWith(" ")) && txt.startsWith(" ")) {
                txt = txt.trimStart()
            } else if (sb.isNotEmpty() && !sb.endsWith(" ") && !txt.startsWith(" ")) {
                // A space is added after punctuation that directly meets the next token, so "Hi,"
                // then "there" becomes "Hi, there".
                val lastC = sb.last()
                if (lastC == ',' || lastC == '.' || lastC == '!' || lastC == '?' || lastC == ';' || lastC == ':') {
                    sb.append(" ")
                }
            }

            // A syllable ends at the next start, and the last one ends 300 ms after its own start.
            // The 80 ms floor applies when the next start comes too soon: starts at 1000 and 1050
            // give an end of 1080.
            val nextTime = if (idx + 1 < cleanEnd.size) cleanEnd[idx + 1].first else time + 300L
            val end = maxOf(time + 80L, nextTime)
            
            // The character offsets point into the assembled line text and are taken after spacing
            // adjustments.
            val startIdx = sb.length
            sb.append(txt)
            val endIdx = sb.length

            syllables.add(TimedSyllable(
                text = txt,
                startMs = time,
                endMs = end,
                charStartIndex = startIdx,
                charEndIndex = endIdx
            ))
        }
        
        val finalStr = sb.toString().trimEnd()
        // A line that turns out to be only whitespace is dropped.
        if (finalStr.trim().isEmpty()) return null
        
        return LyricLine(
            fullText = finalStr.trim(),
            startMs = syllables.first().startMs,
            endMs = syllables.last().endMs,
            syllables = syllables
        )
    }


    /**
     * One text-bearing meta event at its absolute tick in the track.
     */
    private data class RawLyricEvent(
        val tick: Long,
        val text: String,
        val metaType: Int    // 0x05 = lyric per syllable, 0x01 = text/lyrics
    )

    /**
     * Per-track collection during parsing; name stays empty when the track has no name event.
     */
    private data class ParsedTrack(
        var name: String = "",
        val events05: MutableList<RawLyricEvent> = mutableListOf(),
        val events01: MutableList<RawLyricEvent> = mutableListOf()
    )
}

/*
 * Reads a binary index file on the IO dispatcher and turns its tagged records into Song rows
 * inserted into the database. An int at header offset 52 points to the record area, which is
 * walked twice: once for song, style, singer and language records, and once for the 4-byte tag-9
 * entries that become song codes. Each song's ids are then looked up in the collected tables, and
 * the songs are inserted in chunks. A missing or short file, a bad header pointer or any exception
 * gives 0.
 */
package com.selrovo.app.data

import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KaraokeDatabase.importFromIndexFileStep(
    indexFile: File,
    onProgress: (Int, Int) -> Unit
): Int = withContext(Dispatchers.IO) {
    // Files under 1000 bytes are treated as holding no index and are never read.
    if (!indexFile.exists() || indexFile.length() < 1000) return@withContext 0
    
    try {
        val data = indexFile.readBytes()
        val end = data.size
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        
        // Pos header at offset 52
        val pIndexStart = buf.getInt(52)
        // The record area must start inside the data.
        if (pIndexStart <= 0 || pIndexStart >= end) return@withContext 0
        
        val languages = mutableListOf<String>()
        val styles = mutableMapOf<Int, String>()
        val singers = mutableListOf<String>()
        val rawSongs = mutableListOf<RawSong>()
        
        // 1️⃣ Parse records
        var p = pIndexStart
        // A last lone byte holds no record, and stopping there keeps the records already read.
        while (p + 1 < end) {
            // Tag 9 entries are a fixed 4 bytes and tag 0 is a single filler byte; any other tag
            // stores its whole record length in the next byte.
            val tag = data[p].toInt() and 0xFF
            
            if (tag == 9) { p += 4; continue }
            if (tag == 0) { p++; continue }
            val nBytes = data[p+1].toInt() and 0xFF
            // A length below 2, or one that runs past the data, ends the walk and keeps the
            // records already parsed.
            if (nBytes < 2 || p + nBytes > end) break
            
            when (tag) {
                1 -> { // Song
                    val styleId = data[p+2].toInt() and 0xFF
                    val langByte = data[p+3].toInt() and 0xFF
                    // The high bit marks an extended record with 6 extra bytes before the name;
                    // the low 7 bits are the language id.
                    val langType = if ((langByte and 0x80) != 0) 2 else 1
                    val langId = langByte and 0x7F
                    val singerIdxRaw = buf.getShort(p+4).toInt() and 0xFFFF
                    // The low 14 bits hold the singer index, and the all-ones value means the real
                    // index is an int stored after the name.
                    var singerIdx = singerIdxRaw and 0x3FFF
                    val hasSingerExt = (singerIdxRaw == 0xFFFF)
                    
                    val midiSizeShort = buf.getShort(p+6).toInt() and 0xFFFF
                    // 0xFFFE means the real MIDI size is an int stored after the name and after
                    // any singer int.
                    val hasMidiExt = (midiSizeShort == 0xFFFE)
                    val midiPos = buf.getInt(p+8)
                    
                    var cur = p + 12
                    var overhead = 10
                    if (langType == 2) { cur += 6; overhead += 6 }
                    
                    // Example: nBytes 30 with no extensions gives nameLen 30-2-10 = 18, so the
                    // name fills p+12 through p+29 and ends at the record's end.
                    var nameLen = nBytes - 2 - overhead
                    if (hasMidiExt) nameLen -= 4
                    if (hasSingerExt) nameLen -= 4
                    
                    val name = decodeString(data, cur, nameLen.coerceAtLeast(0))
                    cur += nameLen.coerceAtLeast(0)
                    
                    if (hasSingerExt) {
                        singerIdx = buf.getInt(cur)
                        cur += 4
                    }
                    
                    val midiSize = if (hasMidiExt) buf.getInt(cur) else midiSizeShort
                    rawSongs.add(RawSong(name, styleId, langId, singerIdx, midiPos, midiSize))
                }
                4 -> { // Style
                    val id = data[p+2].toInt() and 0xFF
                    // A repeated style id replaces the earlier name.
                    styles[id] = decodeString(data, p + 5, nBytes - 5)
                }
                // Singers and languages are indexed by order of appearance, which is what
                // singerIdx and langId point into.
                5 -> singers.add(decodeString(data, p + 5, nBytes - 5)) // Singer
                7 -> languages.add(decodeString(data, p + 4, nBytes - 4)) // Lang
            }
            p += nBytes
        }
        
        // 2️⃣ Parse Song Index Entries
        val pIdxs = mutableListOf<Int>()
        var p2 = pIndexStart
        // A tag-9 entry cut off by the end of the file is not read.
        while (p2 + 3 < end) {
            val tag = data[p2].toInt() and 0xFF
            if (tag == 9) {
                val pos = ((data[p2+3].toLong() and 0xFF) shl 24) or
                            ((data[p2+2].toLong() and 0xFF) shl 16) or
                            ((data[p2+1].toLong() and 0xFF) shl 8) or 9L
                // Example: bytes 09 AA BB CC give pos 0xCCBBAA09 and binPtr 0xAACCBB.
                val binPtr = (((pos and 0xFF00L) shl 8) or ((pos shr 16) and 0xFFFFL)).toInt()
                pIdxs.add(binPtr)
                p2 += 4
            } else if (tag == 0) {
                p2++
            } else {
                // Lengths here are not checked against the data end; the loop condition stops the
                // walk instead.
                val nBytes = data[p2+1].toInt() and 0xFF
                if (nBytes < 2) break
                p2 += nBytes
            }
        }
        
        // 3️⃣ Map and insert into the database
        val songsToInsert = rawSongs.mapIndexed { i, s ->
            val indexCode = if (i < pIdxs.size) pIdxs[i] else i + 1
            
            // An index outside the singer table falls back to "Unknown", and an unknown language
            // or style falls back to an empty string.
            val singer = if (s.singerIdx >= 0 && s.singerIdx < singers.size) singers[s.singerIdx] else "Unknown"
            val lang = if (s.langId >= 0 && s.langId < languages.size) languages[s.langId] else ""
            val style = styles[s.styleId] ?: ""
            
            // The i-th song takes the i-th tag-9 code, or i+1 if there are too few codes. A code
            // of 42 names the file 00042.mid, and size counts midiSize in 2048-byte units.
            Song(
                code = indexCode,
                title = s.name,
                singer = singer,
                filename = String.format("%05d.mid", indexCode),
                ext = "mid",
                size = s.midiSize.toLong() * 2048,
                sectorPos = s.midiPos,
                sectorSize = s.midiSize,
                language = lang,
                style = style
            )
        }
        
        Log.i("KaraokeDatabase", "Importing ${songsToInsert.size} songs from index...")
        
        // Insert in chunks of 1000, reporting progress after each
        var total = 0
        songsToInsert.chunked(1000).forEach { chunk ->
            val inserted = insertBatchSongsInternal(chunk)
            // total adds the count each batch reports as inserted, so it can fall short of the
            // second onProgress argument.
            total += inserted
            onProgress(total, songsToInsert.size)
        }
        return@withContext total
    } catch (e: Exception) {
        // Returns 0 even if earlier chunks were already passed to insertBatchSongsInternal.
        Log.e("KaraokeDatabase", "Error importing index file", e)
        return@withContext 0
    }
}

/**
 * An empty or out-of-range slice gives an empty string; otherwise trailing NULs are removed and
 * whitespace is trimmed.
 */
private fun decodeString(data: ByteArray, start: Int, len: Int): String {
    if (len <= 0 || start + len > data.size) return ""
    return try {
        String(data, start, len, Charsets.UTF_8).trimEnd('\u0000').trim()
    } catch (e: Exception) {
        try {
            String(data, start, len, Charsets.ISO_8859_1).trimEnd('\u0000').trim()
        } catch (e2: Exception) {
            ""
        }
    }
}

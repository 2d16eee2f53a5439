/*
 * Holds one song record's raw fields before its ids are resolved.
 */
package com.selrovo.app.data

data class RawSong(
    val name: String,
    val styleId: Int,
    val langId: Int,
    val singerIdx: Int,
    val midiPos: Int,
    val midiSize: Int
)

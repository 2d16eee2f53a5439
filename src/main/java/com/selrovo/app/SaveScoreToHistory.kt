/*
 * Records the song's code, title, singer and total score in the database history.
 */
package com.selrovo.app

import com.selrovo.app.audio.KaraokeScoreEngine
import com.selrovo.app.data.Song

suspend fun MainActivity.saveScoreToHistory(song: Song, result: KaraokeScoreEngine.ScoreResult) {
    db.addSongToHistory(song.code, song.cleanTitle, song.singer, result.totalScore)
}

/*
 * Flips a song's favorite flag in the database by its code.
 */
package com.selrovo.app

import com.selrovo.app.data.Song

suspend fun MainActivity.toggleFavoriteTask(song: Song) {
    db.toggleFavorite(song.code)
}

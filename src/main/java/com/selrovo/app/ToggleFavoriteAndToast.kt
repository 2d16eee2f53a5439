/*
 * Flips a song's favorite flag in the database and shows a toast chosen by the new state it
 * returns.
 */
package com.selrovo.app

import android.widget.Toast

import com.selrovo.app.data.Song

suspend fun MainActivity.toggleFavoriteAndToast(song: Song) {
    val newState = db.toggleFavorite(song.code)
    val msg = if (newState) "Naidagdag sa Paborito ❤️" else "Inalis sa Paborito"
    Toast.makeText(this@toggleFavoriteAndToast, msg, Toast.LENGTH_SHORT).show()
}

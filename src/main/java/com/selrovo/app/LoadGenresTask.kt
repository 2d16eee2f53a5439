/*
 * Builds genre folders from the database's grouped genre counts and picks an icon for each genre
 * name. It then hands the folders to the folder adapter and refreshes the header texts.
 */
package com.selrovo.app

import android.view.View
import android.widget.TextView

import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.FolderItem

import kotlin.jvm.internal.Ref

suspend fun MainActivity.loadGenresTask(
    folderAdapter: Ref.ObjectRef<FolderAdapter>,
    tvSongbookTitle: TextView,
    tvSongCount: TextView,
    tvLoadingMore: TextView
) {
    val list = db.getGenresGrouped().map { (g, c) ->
        val emoji = when {
            g.contains("OPM") -> "🇵🇭"
            g.contains("ROCK") -> "🎸"
            g.contains("POP") -> "🎤"
            g.contains("LOVE") || g.contains("BALLAD") -> "💖"
            g.contains("DANCE") || g.contains("REMIX") -> "🕺"
            g.contains("ACOUSTIC") -> "🪕"
            else -> "🎵"
        }
        FolderItem(g, "$c na kanta", emoji, "genre")
    }
    folderAdapter.element?.updateData(list)
    tvSongbookTitle.text = "GENRES & CATEGORIES (${list.size})"
    tvSongCount.text = "Pumili ng Genre / Category folder para makita ang mga kanta"
    tvLoadingMore.visibility = View.GONE
}

/*
 * Loads artist folders, filtered by the current query and letter, into the folder adapter. It then
 * sets the title to the artist count, picks the count text by whether a query is set, and hides
 * the loading text.
 */
package com.selrovo.app

import android.view.View
import android.widget.TextView

import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.FolderItem

import kotlin.jvm.internal.Ref

suspend fun MainActivity.loadArtistsTask(
    currentQuery: Ref.ObjectRef<String>,
    currentLetter: Ref.ObjectRef<Char?>,
    folderAdapter: Ref.ObjectRef<FolderAdapter>,
    tvSongbookTitle: TextView,
    tvSongCount: TextView,
    tvLoadingMore: TextView
) {
    // Each grouped pair becomes an artist-typed folder item: the first element is the folder name
    // and the second is put into the subtitle.
    val list = db.getArtistsGrouped(
        currentQuery.element,
        currentLetter.element
    ).map {
        FolderItem(it.first, "${it.second} na kanta", "🎙️", "artist")
    }
    folderAdapter.element?.updateData(list)
    tvSongbookTitle.text = "MGA SINGER / ARTISTS (${list.size})"
    tvSongCount.text = if (currentQuery.element.isNotEmpty()) "Nahanap na Artist: ${list.size} para sa \"${currentQuery.element}\""
    else "Pumili ng Artist folder para makita ang kanyang mga kanta"
    tvLoadingMore.visibility = View.GONE
}

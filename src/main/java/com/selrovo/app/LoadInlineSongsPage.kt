/*
 * Fetches one page of songs for the inline list and hands it to the song adapter, keeping paging
 * state in Ref holders shared with the caller. The query is picked by priority: the favorites
 * category first, then the artist filter, genre filter, search text and starting letter, and
 * finally an unfiltered search within the category. After each load, the offset advances by the
 * number of rows returned, and paging stops once a page comes back short.
 */
package com.selrovo.app

import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun MainActivity.loadInlineSongsPage(
    reset: Boolean,
    currentCategory: Ref.ObjectRef<String>,
    inlinePageSize: Int,
    currentInlineOffset: Ref.IntRef,
    activeArtistFilter: Ref.ObjectRef<String?>,
    activeGenreFilter: Ref.ObjectRef<String?>,
    q: String,
    currentLetter: Ref.ObjectRef<Char?>,
    inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
    hasMoreInline: Ref.BooleanRef,
    isInlineLoading: Ref.BooleanRef,
) {
    // Short delay before a fresh (reset) query
    delay(if (reset) 30L else 0L)

    // In the favorites category, the artist, genre, text and letter filters are all ignored.
    val list = if (currentCategory.element == "favorites") {
        db.getFavoriteSongs(inlinePageSize, currentInlineOffset.element)
    } else {
        when {
            activeArtistFilter.element != null -> db.getSongsByArtist(
                activeArtistFilter.element!!,
                inlinePageSize,
                currentInlineOffset.element,
            )
            activeGenreFilter.element != null -> db.getSongsByGenre(
                activeGenreFilter.element!!,
                inlinePageSize,
                currentInlineOffset.element,
            )
            // Search text wins over a selected letter, and both are limited to the current
            // category.
            q.isNotEmpty() -> db.searchSongs(q, inlinePageSize, currentInlineOffset.element, currentCategory.element)
            currentLetter.element != null -> db.getSongsByLetter(
                currentLetter.element!!,
                inlinePageSize,
                currentInlineOffset.element,
                currentCategory.element,
            )
            else -> db.searchSongs("", inlinePageSize, currentInlineOffset.element, currentCategory.element)
        }
    }

    // A null adapter throws here, before the offset or any flag is changed.
    val adapter = inlineSongAdapter.element
        ?: throw UninitializedPropertyAccessException("lateinit property inlineSongAdapter has not been initialized")
    if (reset) adapter.updateData(list) else adapter.appendData(list)
    currentInlineOffset.element += list.size
    // Example: with a page size of 50 and an offset of 100, a page of 37 rows sets the offset to
    // 137 and stops paging, while a full page of 50 keeps paging on.
    if (list.size < inlinePageSize) hasMoreInline.element = false
    isInlineLoading.element = false
}

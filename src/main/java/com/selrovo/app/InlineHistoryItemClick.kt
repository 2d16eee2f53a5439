package com.selrovo.app

import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import kotlin.jvm.internal.Ref

/** Plays a history entry, falling back to the entry's own data when its code is not in the database. */
internal suspend fun MainActivity.playInlineHistoryItem(
    item: KaraokeDatabase.HistoryItem,
    closeSlidingSidePanel: Ref.ObjectRef<() -> Unit>,
) {
    // A code missing from the database still plays, rebuilt from the history entry with ext "mid"
    // and no filename.
    val song = db.getSongByCode(item.code) ?: Song(
        code = item.code,
        title = item.title,
        singer = item.singer,
        filename = "",
        ext = "mid",
        size = 0L,
    )
    playSong(song)
    // Runs only after playSong returns, and does nothing if no closer has been set.
    closeSlidingSidePanel.element?.invoke()
}

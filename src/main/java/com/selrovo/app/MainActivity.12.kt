package com.selrovo.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.FolderItem
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Shared screen state is passed as Ref holders so that changes made here reach the caller and
 * every other handler that holds the same holder.
 */
class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    private fun updateCountHeader(
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentCategory: Ref.ObjectRef<String>,
        tvSongbookTitle: TextView,
        totalDbSongs: Ref.IntRef,
        tvSongCount: TextView,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>
    ) {
        // Counts only the rows already paged into the adapter. The title below uses totalDbSongs,
        // so the two numbers differ until every page is loaded.
        val loaded = songAdapter.element.itemCount
        val categoryLabel = when (currentCategory.element) {
            "karaoke" -> "KARAOKE"
            "mtv" -> "MTV VIDEO"
            "ktv" -> "KTV VIDEO"
            "artists" -> "ARTISTS"
            "genres" -> "GENRES"
            "favorites" -> "FAVORITES"
            else -> "SONGS"
        }

        val title = "DIGITAL SONG BOOK (${totalDbSongs.element} $categoryLabel)"
        tvSongbookTitle.text = title

        // The order of these branches sets the priority. Favorites wins over everything. An artist
        // or genre filter wins over a search query, and a query wins over a letter. For example,
        // with a query "abc" and letter 'B' both set, only the query message is shown.
        val countInfo = when {
            currentCategory.element == "favorites" ->
                "Inililista ang $loaded na paborito mong kanta"
            activeArtistFilter.element != null ->
                "Ipinapakita ang mga kanta ni ${activeArtistFilter.element}"
            activeGenreFilter.element != null ->
                "Ipinapakita ang mga kanta sa kategoryang ${activeGenreFilter.element}"
            currentQuery.element.isNotEmpty() ->
                "⚡ Instant Suggestions: Nahanap ang $loaded $categoryLabel para sa \"${currentQuery.element}\""
            currentLetter.element != null ->
                "Letra: '${currentLetter.element}' • Ipinapakita: $loaded $categoryLabel"
            else ->
                "Ipinapakita: $loaded sa kabuuang ${totalDbSongs.element} na mga $categoryLabel (I-scroll pababa para sa higit pa)"
        }
        tvSongCount.text = countInfo
    }

    private fun loadSongs(
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activity: MainActivity,
        activeArtistFilter: Ref.ObjectRef<String?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef,
        reset: Boolean = false
    ) {
        // History and folder views return before the reset block. Their paging state (offset,
        // hasMore, isLoadingMore) is left as it was, and the next switch to the song list must
        // pass reset = true to start clean.
        if (currentCategory.element == "history") {
            rvSongs.adapter = historyAdapter.element
            activity.lifecycleScope.launch {
                loadHistory(activity, historyAdapter, tvSongbookTitle, tvSongCount, tvLoadingMore)
            }
            return
        }

        // A folder list is shown only while no filter is chosen. Once onFolderSelected sets the
        // filter, the same category falls through to the song list.
        if (currentCategory.element == "artists" && activeArtistFilter.element == null) {
            rvSongs.adapter = folderAdapter.element
            activity.lifecycleScope.launch {
                loadArtistFolders(activity, currentQuery, currentLetter, folderAdapter, tvSongbookTitle, tvSongCount, tvLoadingMore)
            }
            return
        }
        if (currentCategory.element == "genres" && activeGenreFilter.element == null) {
            rvSongs.adapter = folderAdapter.element
            activity.lifecycleScope.launch {
                loadGenreFolders(activity, folderAdapter, tvSongbookTitle, tvSongCount, tvLoadingMore)
            }
            return
        }

        // Default mode: show songs
        rvSongs.adapter = songAdapter.element

        // Clearing isLoadingMore here lets a reset start a new first page even while an earlier
        // page load is still marked as running.
        if (reset) {
            currentOffset.element = 0
            hasMore.element = true
            isLoadingMore.element = false
            songAdapter.element.updateData(emptyList())
        }

        // This blocks a second page request while one is in flight, and stops paging after the
        // last page has set hasMore to false.
        if (isLoadingMore.element || !hasMore.element) return

        // The flag is set before the coroutine is launched. A scroll callback that arrives before
        // loadSongPage runs is then refused by the check above.
        isLoadingMore.element = true
        tvLoadingMore.visibility = View.VISIBLE
        activity.lifecycleScope.launch {
            loadSongPage(currentCategory, activity, PAGE_SIZE, currentOffset, activeArtistFilter, activeGenreFilter, currentQuery, currentLetter, reset, songAdapter, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, totalDbSongs, tvSongCount)
        }
    }

    private fun onFolderSelected(
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        btnFilterDropdown: TextView,
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activity: MainActivity,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef,
        folder: FolderItem
    ) {
        // Any folder type other than "artist" or "genre" is ignored, and nothing reloads.
        if (folder.type == "artist") {
            // The filter must be set before loadSongs runs. Otherwise the artists category would
            // show the folder list again instead of that artist's songs.
            activeArtistFilter.element = folder.title
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
            loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        } else if (folder.type == "genre") {
            activeGenreFilter.element = folder.title
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
            loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        }
    }

    private fun switchCategory(
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentCategory: Ref.ObjectRef<String>,
        activity: MainActivity,
        btnFilterDropdown: TextView,
        totalDbSongs: Ref.IntRef,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        category: String
    ) {
        // Both filters are cleared so that "artists" and "genres" open at their folder list, and
        // so that a filter from the previous category does not narrow the new one.
        activeArtistFilter.element = null
        activeGenreFilter.element = null
        // The category is stored before the label update and the load, because both read it from
        // this holder.
        currentCategory.element = category
        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)

        activity.lifecycleScope.launch {
            loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        }
    }

    private fun onMenuItemSelected(
        dialog: Dialog,
        activity: MainActivity,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentCategory: Ref.ObjectRef<String>,
        btnFilterDropdown: TextView,
        totalDbSongs: Ref.IntRef,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        menuItem: MenuItem
    ): Boolean {
        // Item ids map to categories as follows: 1 all, 2 favorites, 3 history, 4 karaoke, 5 mtv,
        // 6 artists, 7 genres, 10 ktv. Ids 8 and 9 open other screens and close the dialog.
        // Category switches leave the dialog open.
        when (menuItem.itemId) {
            1 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "all")
            2 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "favorites")
            3 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "history")
            4 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "karaoke")
            5 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "mtv")
            6 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "artists")
            7 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "genres")
            8 -> {
                dialog.dismiss()
                activity.showLiveTvDialog()
            }
            9 -> {
                dialog.dismiss()
                activity.startActivity(Intent(activity, CinemaActivity::class.java))
            }
            10 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "ktv")
        }
        // This returns true for every id, including unknown ones, so the click always counts as
        // handled.
        return true
    }

    private fun onLetterSelected(
        selectedLetterBtn: Ref.ObjectRef<TextView?>,
        letterButton: TextView,
        etSearch: EditText,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        tag: String,
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activity: MainActivity,
        activeArtistFilter: Ref.ObjectRef<String?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef,
        view: View
    ) {
        // The previous button is restored before the new one is highlighted. Tapping the same
        // button twice therefore still leaves it highlighted.
        selectedLetterBtn.element?.setBackgroundResource(R.drawable.bg_hud_glass)
        selectedLetterBtn.element?.setTextColor(Color.parseColor("#94A3B8"))
        letterButton.setBackgroundResource(R.drawable.bg_badge_gold)
        letterButton.setTextColor(Color.BLACK)
        selectedLetterBtn.element = letterButton
        // The search text and query are cleared so a letter filter never combines with an earlier
        // search. The count header would otherwise prefer the query message.
        etSearch.setText("")
        currentQuery.element = ""
        // The tag "ALL" removes the letter filter. Any other tag uses only its first character,
        // and an empty tag would throw here.
        currentLetter.element = if (tag == "ALL") null else tag[0]
        loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
    }

    private fun onScanFinished(
        activity: MainActivity,
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activeArtistFilter: Ref.ObjectRef<String?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef
    ) {
        // The list reloads from offset 0 so that newly scanned songs and the new total appear
        // before the toast is shown.
        loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        Toast.makeText(activity, "✅ Tapos na ang pag-scan ng kanta!", Toast.LENGTH_SHORT).show()
    }
}

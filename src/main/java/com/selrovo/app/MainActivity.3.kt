package com.selrovo.app

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener,
    SongQueueManager.QueueListener {
    lateinit var binding: ActivityMainBinding
    lateinit var sfx: SoundEffectsManager

    private fun setupMainInlineSearch() {
        binding.rvMainInlineSuggestions.layoutManager = LinearLayoutManager(this)
        // NO_EXTRACT_UI keeps the keyboard from opening a full-screen edit box in landscape.
        // ACTION_SEARCH shows a search key.
        binding.etMainInlineSearch.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH

        // Sliding side panel helpers
        val hiddenTranslationX = -380f * resources.displayMetrics.density

        // Filter state lives in shared Refs so the separate helper functions all read and write
        // the same values.
        val currentCategory = Ref.ObjectRef<String>().apply { element = "all" }
        val activeArtistFilter = Ref.ObjectRef<String?>()
        val activeGenreFilter = Ref.ObjectRef<String?>()
        val currentLetter = Ref.ObjectRef<String?>()

        // Held in a Ref so the play callback and the history-remove coroutine can capture it
        // before the closing lambda is assigned further down. That assignment runs during setup,
        // before any click can reach it.
        val closeSlidingSidePanel: Ref.ObjectRef<() -> Unit> = Ref.ObjectRef()

        // Held in a Ref so the download callback, written inside the constructor call, can refer
        // to the adapter it belongs to.
        val inlineSongAdapter: Ref.ObjectRef<SongAdapter?> = Ref.ObjectRef()
        inlineSongAdapter.element = SongAdapter(
            emptyList(),
            { song ->
                // Reserve song action
                SongQueueManager.reserve(song)
                sfx.playBeep(880, 50)
                Toast.makeText(this, "Nai-reserve: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
            },
            { song ->
                // On play song action
                playSong(song)
                closeSlidingSidePanel.element?.invoke()
            },
            { song ->
                lifecycleScope.launch {
                    inlineSongLaunch(activity = this@MainActivity, song)
                }
            },
            { song ->
                // isSongDownloaded
                isSongDownloaded(song)
            },
            { song ->
                // On download action
                downloadSongOffline(song) {
                    // Rebinds every row so the downloaded state from isSongDownloaded is shown
                    // after the download finishes.
                    inlineSongAdapter.element!!.notifyDataSetChanged()
                }
            }
        )

        val inlineHistoryAdapter = HistoryAdapter(
            emptyList(),
            { hItem ->
                lifecycleScope.launch {
                    inlineHistoryPlayCoroutine(activity = this@MainActivity, hItem)
                }
            },
            { hItem ->
                lifecycleScope.launch {
                    inlineHistoryRemoveCoroutine(activity = this@MainActivity, hItem, closeSlidingSidePanel)
                }
            }
        )

        binding.rvMainInlineSuggestions.adapter = inlineSongAdapter.element!!

        // Pagination state for inline suggestions search panel
        val currentInlineOffset = Ref.IntRef()
        // Number of rows requested per fetch.
        val inlinePageSize = 100
        val isInlineLoading = Ref.BooleanRef()
        // Starts true, with the offset at 0, so the first scroll or load is allowed to fetch a
        // page.
        val hasMoreInline = Ref.BooleanRef().apply { element = true }

        closeSlidingSidePanel.element = {
            setupMainInlineSearchClosePanelImpl(this, hiddenTranslationX)
        }

        binding.rvMainInlineSuggestions.addOnScrollListener(
            inlineScrollListener(isInlineLoading, hasMoreInline, this, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter)
        )

        // Helper to load inline suggestions filtered
        fun loadInlineSongs(reset: Boolean = true) = setupMainInlineSearchLoadInlineSongs(this, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter, reset)

        // Setup alphabetical quick filter
        val alphabet = listOf("ALL", "#") + ('A'..'Z').map { it.toString() }
        // Clearing first keeps the button row from doubling if setup runs again.
        binding.layoutMainLetterFilters.removeAllViews()
        val selectedLetterBtn = Ref.ObjectRef<android.widget.TextView>()

        for (letter in alphabet) {
            val btn = android.widget.TextView(this).apply {
                text = letter
                textSize = 11.5f
                setTextColor(android.graphics.Color.parseColor("#94A3B8"))
                setPadding(20, 8, 20, 8)
                gravity = android.view.Gravity.CENTER
                // The "ALL" button starts out selected, with a gold background and black text. It
                // is stored in selectedLetterBtn so a later click can tell which button to
                // unselect.
                val bgRes = if (letter == "ALL") R.drawable.bg_badge_gold else R.drawable.bg_hud_glass
                setBackgroundResource(bgRes)
                if (letter == "ALL") {
                    setTextColor(android.graphics.Color.BLACK)
                    selectedLetterBtn.element = this
                }
                setOnClickListener { it ->
                    setupMainInlineSearchLetterClick(selectedLetterBtn, this, this@MainActivity, currentLetter, letter, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, it)
                }
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The margin here and the padding above are raw pixels, not dp.
                marginEnd = 8
            }
            binding.layoutMainLetterFilters.addView(btn, params)
        }

        // Setup advanced dropdown filter menu
        binding.btnMainFilterDropdown.setOnClickListener { it ->
            val popup = androidx.appcompat.widget.PopupMenu(this, it)
            val menuItems = listOf(
                "all" to "📖 Lahat (All Songs)",
                "favorites" to "❤️ Favorites (Paborito)",
                "history" to "📜 History (Nakalipas na Kinanta)",
                "karaoke" to "🎤 Karaoke MIDI",
                "mtv" to "🎬 MTV Video Karaoke",
                "ktv" to "🎤 KTV Video Karaoke",
                "artists" to "🎙️ Artists / Singers Folder",
                "genres" to "🎸 Genres & Categories",
                "livetv" to "📺 Live TV Channels",
                "cinema" to "🎬 Cinema Movies & Series"
            )
            menuItems.forEachIndexed { index, pair ->
                popup.menu.add(0, index, index, pair.second)
            }
            popup.setOnMenuItemClickListener { menuItem ->
                val selected = menuItems[menuItem.itemId].first
                // Artist and genre choices are cleared before switching category, so neither the
                // label nor the next load keeps a sub-filter from the previous category.
                activeArtistFilter.element = null
                activeGenreFilter.element = null
                currentCategory.element = selected
                setupMainInlineSearchUpdateFilterDropdownLabel(currentCategory, activeArtistFilter, activeGenreFilter)
                // reset = true so the list starts again from offset 0 for the new category.
                loadInlineSongs(reset = true)
                true
            }
            popup.show()
        }

        // Rescan button inside inline panel
        binding.btnMainRescanSongs.setOnClickListener {
            Toast.makeText(this, "🔄 Isina-scan ang mga bagong kanta...", Toast.LENGTH_SHORT).show()
            checkAndSyncSongsInBackground {
                loadInlineSongs(reset = true)
                Toast.makeText(this, "✅ Naisapanahon na ang listahan ng kanta!", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnControlSongbook.setOnClickListener {
            // Panel visibility decides whether the button opens or closes it.
            if (binding.layoutMainScreenInlineSearch.visibility == View.VISIBLE) {
                closeSlidingSidePanel.element()
            } else {
                setupMainInlineSearchOpenSlidingSidePanel(this, hiddenTranslationX, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter)
            }
        }

        binding.etMainInlineSearch.addTextChangedListener(
            inlineSearchWatcher(this, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter)
        )

        binding.btnMainInlineClear.setOnClickListener {
            // setText fires the text watcher registered above, just as typed input does.
            binding.etMainInlineSearch.setText("")
        }

        binding.btnMainInlineClose.setOnClickListener {
            closeSlidingSidePanel.element?.invoke()
        }
    }

    private fun setupMainInlineSearchUpdateFilterDropdownLabel(currentCategory: Ref.ObjectRef<String>, activeArtistFilter: Ref.ObjectRef<String?>, activeGenreFilter: Ref.ObjectRef<String?>) {
        // For artists and genres, the label shows the chosen name when one is set. Any category
        // not listed here falls back to "Lahat".
        binding.btnMainFilterDropdown.text = when (currentCategory.element) {
            "artists" -> {
                val name = activeArtistFilter.element
                if (name != null) "🎙️ $name ▾" else "🎙️ Artists ▾"
            }
            "genres" -> {
                val name = activeGenreFilter.element
                if (name != null) "🎸 $name ▾" else "🎸 Genres ▾"
            }
            "favorites" -> "❤️ Favorites ▾"
            "history" -> "📜 History ▾"
            "karaoke" -> "🎤 Karaoke ▾"
            "mtv" -> "🎬 MTV ▾"
            "ktv" -> "🎤 KTV ▾"
            else -> "📖 Lahat ▾"
        }
    }
}

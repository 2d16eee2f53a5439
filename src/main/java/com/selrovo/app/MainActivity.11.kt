package com.selrovo.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), 
    com.selrovo.app.audio.KaraokePlayer.Listener, 
    com.selrovo.app.media.BackgroundManager.MtvListener,
    com.selrovo.app.data.SongQueueManager.QueueListener {

    
    /**
     * Must be assigned before any songbook button is clicked. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sfx: com.selrovo.app.audio.SoundEffectsManager

    /**
     * Builds the songbook dialog. All paging, filter and search state lives in locals captured by
     * the lambdas below, so each dialog keeps its own state.
     */
    private fun showSongbookDialog() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(com.selrovo.app.R.layout.dialog_songbook)
        // The window background is transparent, so the layout's own background and corners show.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // The dialog takes 92% of each screen dimension, truncated. Example: 1080 × 2400 px gives
        // 993 × 2208.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), (resources.displayMetrics.heightPixels * 0.92).toInt())

        val tvSongbookTitle = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.tvSongbookTitle)
        val tvSongCount = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.tvSongCount)
        val btnFilterDropdown = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.btnSongFilterDropdown)
        val etSearch = dialog.findViewById<android.widget.EditText>(com.selrovo.app.R.id.etSongSearch)
        val btnClear = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.btnClearSearch)
        val btnClose = dialog.findViewById<android.widget.Button>(com.selrovo.app.R.id.btnCloseSongbook)
        val rvSongs = dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(com.selrovo.app.R.id.rvSongList)
        val tvLoadingMore = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.tvLoadingMore)
        val layoutLetters = dialog.findViewById<android.widget.LinearLayout>(com.selrovo.app.R.id.layoutLetterFilters)

        // The scroll listener casts this to LinearLayoutManager, so another manager type would
        // throw there.
        rvSongs.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)

        // Filtered Songbook parameters
        var currentCategory = "all" // 'all', 'favorites', 'mtv', 'ktv', 'history', 'artists', 'genres', 'karaoke'
        var activeArtistFilter: String? = null
        var activeGenreFilter: String? = null
        var currentQuery = ""
        var currentLetter: String? = null // "ALL", "#", "A", "B", ...
        var currentOffset = 0
        val pageSize = 100
        var isLoadingMore = false
        var hasMore = true
        var totalDbSongs = 48000

        // Adapters
        lateinit var songAdapter: com.selrovo.app.ui.SongAdapter
        lateinit var folderAdapter: com.selrovo.app.ui.FolderAdapter
        lateinit var historyAdapter: com.selrovo.app.ui.HistoryAdapter

        // Song list adapter
        songAdapter = com.selrovo.app.ui.SongAdapter(
            emptyList(),
            onReserveClick = { song ->
                com.selrovo.app.data.SongQueueManager.reserve(song)
                sfx.playBeep(880, 50)
                android.widget.Toast.makeText(this, "Nai-reserve: #${song.codeFormatted} ${song.title}", android.widget.Toast.LENGTH_SHORT).show()
            },
            onPlayClick = { song ->
                playSong(song)
                dialog.dismiss()
            },
            onReserveAndPlayClick = { song ->
                lifecycleScope.launch(Dispatchers.IO) {
                    com.selrovo.app.data.SongQueueManager.reserve(song)
                    playQueuedSong(song, syncToTv = true)
                }
                sfx.playBeep(990, 40)
            },
            isDownloaded = { song -> this@MainActivity.isSongDownloaded(song) },
            onDownloadClick = { song ->
                downloadSongOffline(song) { success ->
                    songAdapter.notifyDataSetChanged()
                }
            }
        )

        // Helper for querying and rebinding adapter rows
        val loadSongbookQuery = { query: String, letter: String?, category: String?, isLoadMore: Boolean ->
            if (isLoadMore && isLoadingMore) {
            } else {
                // The query is lowercased and stripped of all whitespace before matching. Example:
                // "Bad  Romance " becomes "badromance". The title text still shows the query as
                // typed.
                val qNorm = query.lowercase().replace("\\s+".toRegex(), "")
                // Load-more continues from the rows already shown. Any other load restarts at
                // offset 0.
                val offsetToLoad = if (isLoadMore) currentOffset else 0
                
                if (isLoadMore) {
                    // Set before the coroutine starts, so a second scroll event can't queue a
                    // duplicate page.
                    isLoadingMore = true
                    tvLoadingMore.text = "Naglo-load pa..."
                    tvLoadingMore.visibility = android.view.View.VISIBLE
                }

                lifecycleScope.launch {
                    val results = when (category) {
                        "favorites" -> {
                            val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getFavoritesPaged(pageSize, offsetToLoad)
                            tvSongbookTitle.text = "❤️ Mga Paborito"
                            list
                        }
                        "artists" -> {
                            if (activeArtistFilter != null) {
                                val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchByArtist(activeArtistFilter!!, pageSize, offsetToLoad)
                                tvSongbookTitle.text = "Kanta ng: $activeArtistFilter"
                                list
                            } else if (!qNorm.isBlank()) {
                                // Fallback to standard search text box query if not passing filters
                                val list = if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredPaged(qNorm, qNorm, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScored(qNorm, qNorm)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            } else {
                                // Artists or genres with no chosen folder and no search text has
                                // nothing to list. Paging stops, and isLoadingMore is released so
                                // later loads are not blocked.
                                hasMore = false
                                if (isLoadMore) {
                                    isLoadingMore = false
                                    tvLoadingMore.text = "Lahat ng kanta ay ipinakita na"
                                }
                                // Returns before the adapter and the count are touched, so the
                                // current rows and count stay on screen.
                                return@launch
                            }
                        }
                        "genres" -> {
                            if (activeGenreFilter != null) {
                                val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchByGenre(activeGenreFilter!!, pageSize, offsetToLoad)
                                tvSongbookTitle.text = "Kategorya / Genre: $activeGenreFilter"
                                list
                            } else if (!qNorm.isBlank()) {
                                val list = if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredPaged(qNorm, qNorm, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScored(qNorm, qNorm)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            } else {
                                hasMore = false
                                if (isLoadMore) {
                                    isLoadingMore = false
                                    tvLoadingMore.text = "Lahat ng kanta ay ipinakita na"
                                }
                                return@launch
                            }
                        }
                        "mtv" -> {
                            if (qNorm.isBlank()) {
                                val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypePaged("mtv", pageSize, offsetToLoad)
                                tvSongbookTitle.text = "🎬 MTV Videos"
                                list
                            } else {
                                val list = if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredPaged(qNorm, qNorm, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScored(qNorm, qNorm)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            }
                        }
                        "ktv" -> {
                            if (qNorm.isBlank()) {
                                val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypePaged("ktv", pageSize, offsetToLoad)
                                tvSongbookTitle.text = "🎤 KTV Videos"
                                list
                            } else {
                                val list = if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredPaged(qNorm, qNorm, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScored(qNorm, qNorm)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            }
                        }
                        "karaoke" -> {
                            if (qNorm.isBlank()) {
                                // The "karaoke" category reads rows whose media type is "audio".
                                val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypePaged("audio", pageSize, offsetToLoad)
                                tvSongbookTitle.text = "🎤 Karaoke Songs"
                                list
                            } else {
                                val list = if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredPaged(qNorm, qNorm, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScored(qNorm, qNorm)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            }
                        }
                        else -> {
                            // "all" or custom letter selection
                            val list = if (letter == "#") {
                                if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSymbolSongsPaged(pageSize, offsetToLoad)
                                } else {
                                    // The first page of a letter or "#" listing comes from the
                                    // unpaged query. Only load-more calls pass pageSize and the
                                    // offset.
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSymbolSongs()
                                }
                            } else if (letter != null && letter != "ALL") {
                                if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByLetterPaged(letter, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByLetter(letter)
                                }
                            } else if (qNorm.isNotBlank()) {
                                val list = if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredPaged(qNorm, qNorm, pageSize, offsetToLoad)
                                } else {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScored(qNorm, qNorm)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            } else {
                                if (isLoadMore) {
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsPaged(pageSize, offsetToLoad)
                                } else {
                                    // The first "all" page with no letter or search asks for 3000
                                    // rows at offset 0. Load-more then continues in pages of
                                    // pageSize from currentOffset.
                                    com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsPaged(3000, 0)
                                }
                            }
                            
                            // The title is set after the query, so it follows the letter or search
                            // that was actually run.
                            if (letter == "#") {
                                tvSongbookTitle.text = "Kanta na Nagsisimula sa '#'"
                            } else if (letter != null && letter != "ALL") {
                                tvSongbookTitle.text = "Kanta na Nagsisimula sa '$letter'"
                            } else if (qNorm.isBlank() && category == "all") {
                                tvSongbookTitle.text = "📖 Lahat ng Kanta (All)"
                            } else if (qNorm.isNotBlank() && category == "all") {
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                            }
                            list
                        }
                    }

                    // Clear Adapters list structure and rebind as clean standard listing
                    rvSongs.adapter = songAdapter
                    if (isLoadMore) {
                        songAdapter.addSongs(results)
                        // The offset moves forward by the rows actually returned. Example: 100
                        // shown plus a full page of 100 sets it to 200, which the next load-more
                        // uses.
                        currentOffset += results.size
                        // Paging continues only while a page comes back exactly full. Any shorter
                        // result, including an empty one, ends paging.
                        hasMore = results.size == pageSize
                        isLoadingMore = false
                        // The end-of-list text stays visible once paging stops. It is hidden again
                        // while more pages remain.
                        tvLoadingMore.visibility = if (hasMore) android.view.View.GONE else android.view.View.VISIBLE
                        if (!hasMore) {
                            tvLoadingMore.text = "Lahat ng kanta ay ipinakita na"
                        }
                    } else {
                        songAdapter.updateSongs(results)
                        // A fresh load sets the offset to the size of the first result instead of
                        // adding to it.
                        currentOffset = results.size
                        hasMore = results.size == pageSize
                        isLoadingMore = false
                        tvLoadingMore.visibility = if (hasMore) android.view.View.GONE else android.view.View.VISIBLE
                    }

                    // Precedence for the count: the artist filter, then the genre filter, then
                    // favorites, then search text or a media category, then the whole catalog.
                    // Only one of the two filters is non-null at a time.
                    val countQuery = if (activeArtistFilter != null) {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchByArtistCount(activeArtistFilter!!)
                    } else if (activeGenreFilter != null) {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchByGenreCount(activeGenreFilter!!)
                    } else if (category == "favorites") {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getFavoritesCount()
                    } else if (qNorm.isNotBlank() || category == "mtv" || category == "ktv" || category == "karaoke") {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().searchScoredCount(qNorm, qNorm)
                    } else {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsCount()
                    }
                    tvSongCount.text = "$countQuery kantang nahanap"
                }
            }
        }

        // History adapter
        historyAdapter = com.selrovo.app.ui.HistoryAdapter(
            emptyList(),
            onReserveClick = { hItem ->
                lifecycleScope.launch {
                    // History rows hold only a song code. The song is fetched again and may be
                    // gone from the database, which is reported by a toast.
                    val song = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongByCode(hItem.songCode)
                    if (song != null) {
                        com.selrovo.app.data.SongQueueManager.reserve(song)
                        sfx.playBeep(880, 50)
                        android.widget.Toast.makeText(this@MainActivity, "Nai-reserve: #${song.codeFormatted} ${song.title}", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        android.widget.Toast.makeText(this@MainActivity, "Hindi nahanap sa database ang kantang ito.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onPlayClick = { hItem ->
                lifecycleScope.launch {
                    val song = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongByCode(hItem.songCode)
                    if (song != null) {
                        playSong(song)
                        sfx.playBeep(880, 50)
                        dialog.dismiss()
                    } else {
                        android.widget.Toast.makeText(this@MainActivity, "Hindi nahanap sa database ang kantang ito.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        // Folder/Artist/Genre adapter: picking a folder filters the song list by it
        folderAdapter = com.selrovo.app.ui.FolderAdapter(emptyList()) { name ->
            if (currentCategory == "artists") {
                activeArtistFilter = name
                activeGenreFilter = null
            } else {
                activeArtistFilter = null
                activeGenreFilter = name
            }
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
            // The filter values are read through the captured vars, so they are assigned before
            // the reload.
            loadSongbookQuery(currentQuery, currentLetter, currentCategory, false)
        }
        rvSongs.adapter = songAdapter

        // Folder display for Artists, Genres, History
        val showFolders = { type: String ->
            currentCategory = type
            activeArtistFilter = null
            activeGenreFilter = null
            
            lifecycleScope.launch {
                // History shows only the first 100 rows from getHistoryPaged. The count line still
                // reports the full history size.
                if (type == "history") {
                    val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getHistoryPaged(100, 0)
                    historyAdapter.updateHistory(list)
                    rvSongs.adapter = historyAdapter
                    tvSongbookTitle.text = "📜 Kasaysayan ng Kaninyong Pagkanta"
                    val count = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getHistoryCount()
                    tvSongCount.text = "$count kantang nahanap"
                } else {
                    val list = if (type == "artists") {
                        // Only the top 50 artists or genres are listed. The "categories found"
                        // count comes from a separate total.
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getTopArtists(50)
                    } else {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getTopGenres(50)
                    }
                    val folders = list.map { com.selrovo.app.ui.FolderAdapter.FolderInfo(it.name, it.count) }
                    folderAdapter.updateFolders(folders, type)
                    rvSongs.adapter = folderAdapter
                    tvSongbookTitle.text = if (type == "artists") "🎙️ Popular Artists & Singers" else "🎸 Musical Genres & Categories"
                    
                    val total = if (type == "artists") {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getArtistsCount()
                    } else {
                        com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getGenresCount()
                    }
                    tvSongCount.text = "$total categories found"
                }

                // Folder and history views are not paged. This stops the scroll listener, which
                // also skips these adapters.
                hasMore = false
                tvLoadingMore.visibility = android.view.View.GONE
            }
        }

        // Resets every filter, query and letter before loading, so a category switch never
        // inherits the previous search or letter.
        val loadRegularSongs = { type: String ->
            currentCategory = type
            activeArtistFilter = null
            activeGenreFilter = null
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
            currentQuery = ""
            currentLetter = null
            currentOffset = 0
            hasMore = true
            rvSongs.adapter = songAdapter

            lifecycleScope.launch {
                val songs = when (type) {
                    "favorites" -> {
                        val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getFavoritesPaged(pageSize, 0)
                        tvSongbookTitle.text = "❤️ Mga Paborito"
                        list
                    }
                    "mtv" -> {
                        val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypePaged("mtv", pageSize, 0)
                        tvSongbookTitle.text = "🎬 MTV Videos"
                        list
                    }
                    "ktv" -> {
                        val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypePaged("ktv", pageSize, 0)
                        tvSongbookTitle.text = "🎤 KTV Videos"
                        list
                    }
                    "karaoke" -> {
                        val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypePaged("audio", pageSize, 0)
                        tvSongbookTitle.text = "🎤 Karaoke Songs"
                        list
                    }
                    else -> {
                        val list = com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsPaged(pageSize, 0)
                        tvSongbookTitle.text = "📖 Lahat ng Kanta (All)"
                        list
                    }
                }
                songAdapter.updateSongs(songs)
                currentOffset = songs.size
                // The same full-page rule as in loadSongbookQuery decides whether scrolling may
                // fetch more.
                hasMore = songs.size == pageSize
                tvLoadingMore.visibility = android.view.View.GONE

                // Count
                val count = when (type) {
                    "favorites" -> com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getFavoritesCount()
                    "mtv" -> com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypeCount("mtv")
                    "ktv" -> com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypeCount("ktv")
                    "karaoke" -> com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsByMediaTypeCount("audio")
                    else -> com.selrovo.app.data.AppDatabase.getInstance(this@MainActivity).scModelDao().getSongsCount()
                }
                tvSongCount.text = "$count kantang nahanap"
            }
        }

        // Dropdown selector logic
        val btnFilterDropdownListener = android.view.View.OnClickListener { v ->
            val popup = androidx.appcompat.widget.PopupMenu(this, v)
            popup.menu.add(0, 1, 0, "📖 Lahat ng Kanta (All)")
            popup.menu.add(0, 2, 1, "❤️ Mga Paborito (Favorites)")
            popup.menu.add(0, 3, 2, "📜 Kasaysayan (Singing History)")
            popup.menu.add(0, 4, 3, "🎤 Karaoke Songs")
            popup.menu.add(0, 5, 4, "🎬 MTV Videos")
            popup.menu.add(0, 10, 5, "🎤 KTV Videos")
            popup.menu.add(0, 6, 6, "🎙️ Filter by Artist / Singer")
            popup.menu.add(0, 7, 7, "🎸 Filter by Genre / Category")
            popup.menu.add(0, 8, 8, "📺 Live Online TV")
            popup.menu.add(0, 9, 9, "🎬 Cinema & Movies (TMDB)")

            // Item ids are not in display order: KTV has id 10 but sits at position 5, between MTV
            // and the artist filter.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> loadRegularSongs("all")
                    2 -> loadRegularSongs("favorites")
                    // showFolders sets currentCategory before launching its coroutine, so the
                    // label update right after already sees the new category.
                    3 -> {
                        showFolders("history")
                        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
                    }
                    4 -> loadRegularSongs("karaoke")
                    5 -> loadRegularSongs("mtv")
                    10 -> loadRegularSongs("ktv")
                    6 -> {
                        showFolders("artists")
                        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
                    }
                    7 -> {
                        showFolders("genres")
                        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
                    }
                    // These entries open other dialogs, so the songbook is dismissed instead of
                    // reloaded.
                    8 -> {
                        this@MainActivity.showLiveTvDialog()
                        dialog.dismiss()
                    }
                    9 -> {
                        this@MainActivity.showTmdbHubDialog(null)
                        dialog.dismiss()
                    }
                }
                // Returning true marks every click as handled, including ids with no branch.
                true
            }
            popup.show()
        }
        
        btnFilterDropdown.setOnClickListener(btnFilterDropdownListener)

        // Initialize songbook list
        lifecycleScope.launch {
            // The first listing is "all" with no query or letter.
            loadSongbookQuery("", null, "all", false)
        }

        // Load more functionality with scroll listener
        rvSongs.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val adapter = recyclerView.adapter
                // The folder and history listings are not paged, so scrolling them must not call
                // loadSongbookQuery.
                if (adapter == null || adapter === folderAdapter || adapter === historyAdapter) return

                val layoutManager = recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Paging needs three things: no page already in flight, the last page came back
                // full, and the user is scrolling down (dy > 0). Upward scrolls and layout passes
                // with dy == 0 never trigger a load.
                if (!isLoadingMore && hasMore && dy > 0) {
                    // This fires once the last item is on screen. Example: 8 visible children
                    // starting at position 92 of 100 gives 8 + 92 >= 100.
                    // findFirstVisibleItemPosition() returns -1 (NO_POSITION) when nothing is laid
                    // out, so pastVisibleItems >= 0 blocks that case.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount &&
                        pastVisibleItems >= 0) {
                        // Load the next page of the current listing
                        loadSongbookQuery(currentQuery, currentLetter, currentCategory, true)
                    }
                }
            }
        })

        // Setup Alphabet Shortcuts
        val alphabet = listOf("ALL", "#") + ('A'..'Z').map { it.toString() }
        layoutLetters.removeAllViews()
        
        // Tracks the highlighted letter so the next click can restore its plain style. "ALL"
        // starts selected.
        var selectedLetterBtn: android.widget.TextView? = null

        alphabet.forEach { letter ->
            val letterBtn = android.widget.TextView(this).apply {
                text = letter
                textSize = 12f
                setTextColor(android.graphics.Color.parseColor("#94A3B8"))
                // Padding and margin values are raw pixels, not dp.
                setPadding(24, 10, 24, 10)
                gravity = android.view.Gravity.CENTER
                
                // Set style
                val drawableRes = if (letter == "ALL") com.selrovo.app.R.drawable.bg_badge_gold else com.selrovo.app.R.drawable.bg_hud_glass
                setBackgroundResource(drawableRes)
                
                // "ALL" starts with the selected colors to match its gold background.
                if (letter == "ALL") {
                    setTextColor(android.graphics.Color.BLACK)
                    selectedLetterBtn = this
                }

                setOnClickListener {
                    // Update styles
                    selectedLetterBtn?.apply {
                        setBackgroundResource(com.selrovo.app.R.drawable.bg_hud_glass)
                        setTextColor(android.graphics.Color.parseColor("#94A3B8"))
                    }

                    setBackgroundResource(com.selrovo.app.R.drawable.bg_badge_gold)
                    setTextColor(android.graphics.Color.BLACK)
                    selectedLetterBtn = this

                    // Filter list
                    etSearch.setText("") // Clear search bar
                    currentQuery = ""
                    currentLetter = letter
                    currentOffset = 0
                    hasMore = true
                    
                    loadSongbookQuery("", currentLetter, currentCategory, false)
                }
            }
            
            val params = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = 10
            }
            layoutLetters.addView(letterBtn, params)
        }

        // Search box listener
        val searchWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // The input is trimmed, so typing only spaces behaves like an empty box.
                val txt = s?.toString()?.trim() ?: ""
                val visibility = if (txt.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                btnClear.visibility = visibility
                
                // Every text change restarts the listing at offset 0 and drops any selected
                // letter.
                currentQuery = txt
                currentLetter = null
                currentOffset = 0
                hasMore = true

                // The category is kept while searching, so a search inside MTV, KTV or Karaoke
                // switches that category to scored search.
                loadSongbookQuery(txt, null, currentCategory, false)
            }
        }
        etSearch.addTextChangedListener(searchWatcher)

        btnClear.setOnClickListener {
            etSearch.setText("")
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // Manual rescan for new songs
        val btnRescan = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.btnRescanSongs)
        btnRescan?.setOnClickListener {
            android.widget.Toast.makeText(this, "🔄 Isina-scan ang mga bagong upload na kanta...", android.widget.Toast.LENGTH_SHORT).show()
            this@MainActivity.checkAndSyncSongsInBackground {
                // The rescan callback touches views, so it is sent to the UI thread.
                runOnUiThread {
                    // Refresh current category list
                    if (currentCategory == "history" ||
                        (currentCategory == "artists" && activeArtistFilter == null) ||
                        (currentCategory == "genres" && activeGenreFilter == null)) {
                        showFolders(currentCategory)
                    } else {
                        loadSongbookQuery(currentQuery, currentLetter, currentCategory, false)
                    }
                    android.widget.Toast.makeText(this@MainActivity, "✅ Naitala na ang mga bagong kanta!", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }

        registerDialog(dialog, 720)
        dialog.show()
    }

    
    /**
     * Builds the dropdown label from the category. A chosen artist or genre name replaces the
     * generic Artists or Genres text, and unknown categories fall back to the "all" label.
     */
    private fun updateDropdownButtonLabel(
        btnFilterDropdown: android.widget.TextView,
        currentCategory: String,
        activeArtistFilter: String?,
        activeGenreFilter: String?
    ) {
        val label = when (currentCategory) {
            "karaoke" -> "🎤 Karaoke ▾"
            "mtv" -> "🎬 MTV ▾"
            "ktv" -> "🎤 KTV ▾"
            "favorites" -> "❤️ Favorites ▾"
            "history" -> "📜 History ▾"
            "artists" -> {
                if (activeArtistFilter != null) {
                    "🎙️ $activeArtistFilter ▾"
                } else {
                    "🎙️ Artists ▾"
                }
            }
            "genres" -> {
                if (activeGenreFilter != null) {
                    "🎸 $activeGenreFilter ▾"
                } else {
                    "🎸 Genres ▾"
                }
            }
            else -> "📖 Lahat ▾"
        }
        btnFilterDropdown.text = label
    }

}

/*
 * The cinema screen: home (a rotating hero of the best-rated trending titles, continue watching,
 * trending, popular series), the Movies, Series and My List tabs over one paged TMDB grid, search,
 * and the year, genre and country filters. The TMDB work lives in the helpers (loadHomeDataMovies,
 * fetchPopularTvSeries, fetchTmdbGridPage, loadSeasonEpisodes, runDebouncedSearch,
 * loadHeroBackdropBitmap); this class holds the state they read and joins them to the views.
 * Watch hands the title to MainActivity, which plays it; a TV title goes through the episodes
 * dialog first.
 */
package com.selrovo.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrovo.app.data.CinemaContinueManager
import com.selrovo.app.data.CinemaMyListManager
import com.selrovo.app.data.TmdbMovie
import com.selrovo.app.databinding.ActivityCinemaBinding
import com.selrovo.app.databinding.DialogTvEpisodesBinding
import com.selrovo.app.ui.CinemaAdapter
import com.selrovo.app.ui.CinemaContinueAdapter
import com.selrovo.app.ui.CinemaSeriesAdapter
import com.selrovo.app.ui.CinemaTrendingAdapter
import com.selrovo.app.ui.TvEpisodeAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The paging fields below are shared by fetchTmdbGrid, the Prev and Next buttons and the grid's
 * CinemaScrollListener, so any change to when they are set affects all three.
 */
class CinemaActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other member runs; every view getter below reads through it, so
     * none of them may be used earlier.
     */
    private lateinit var binding: ActivityCinemaBinding

    /**
     * A setting ("tmdb_api_key" in karaoke_settings), empty until one is saved.
     */
    val tmdbApiKey: String
        get() = getSharedPreferences("karaoke_settings", MODE_PRIVATE).getString("tmdb_api_key", "") ?: ""

    // "home", "movies", "series", "trending" or "mylist"
    var activeTab = "home"
    // Discover filters; blank means no filter
    var selectedYear = ""
    var selectedGenreId = ""
    /**
     * Set from the first element of a countries pair, so it holds a language code such as "ko",
     * never a country name.
     */
    var selectedLanguage = ""
    /**
     * Trimmed text of the search field; while it is not blank, fetchTmdbGrid searches instead of
     * showing My List.
     */
    var currentSearchQuery = ""
    /**
     * The page last shown. It is set only after its load finishes, so Prev and Next step from what
     * is on screen.
     */
    var currentPage = 1
    /**
     * This class sets it only for My List (to 1); after a TMDB load, hasMorePages and the page
     * indicator use whatever value it holds when fetchTmdbGridPage returns.
     */
    var totalTmdbPages = 1
    /**
     * True from the moment fetchTmdbGrid is called until its coroutine completes; the page buttons
     * ignore taps meanwhile.
     */
    var isLoadingPage = false
    /**
     * Derived as page < totalTmdbPages after each load; for example, page 3 of 3 gives false, and
     * Next then does nothing.
     */
    var hasMorePages = true

    // The views runDebouncedSearch hides while search results show
    val layoutHero: View get() = binding.layoutHeroBanner
    val layoutSectionContinue: View get() = binding.layoutSectionContinue
    val layoutSectionTrending: View get() = binding.layoutSectionTrending
    val layoutSectionSeries: View get() = binding.layoutSectionSeries
    val layoutFiltersBar: View get() = binding.layoutDropdownFiltersBar
    val tvGridTitle: TextView get() = binding.tvGridTitle

    private lateinit var gridAdapter: CinemaAdapter
    private lateinit var trendingAdapter: CinemaTrendingAdapter
    private lateinit var seriesAdapter: CinemaSeriesAdapter
    private lateinit var continueAdapter: CinemaContinueAdapter
    private lateinit var heroDots: List<View>
    /**
     * Holds at most heroDots.size (five) titles and is replaced by each loadHomeData; heroIndex
     * points into it, so readers use getOrNull or check the size first.
     */
    private var heroMovies: List<TmdbMovie> = emptyList()
    private var heroIndex = 0
    /**
     * Only one rotation loop may run; startHeroRotation cancels this one before launching the
     * next.
     */
    private var heroJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Each new fetchTmdbGrid cancels this, so a slower, older page can never replace a newer one
     * in the grid.
     */
    private var gridJob: Job? = null

    // Country filter, as the original language TMDB discovers by
    private val countries = listOf(
        "" to "All Countries", "tl" to "Philippines", "en" to "USA / UK", "ko" to "Korea",
        "ja" to "Japan", "zh" to "China", "hi" to "India", "th" to "Thailand",
        "es" to "Spain", "fr" to "France"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCinemaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Every card tap goes through openTitle, which sends series to the episode picker and
        // movies straight to playback.
        gridAdapter = CinemaAdapter(emptyList()) { openTitle(it) }
        trendingAdapter = CinemaTrendingAdapter(emptyList()) { openTitle(it) }
        seriesAdapter = CinemaSeriesAdapter(emptyList()) { openTitle(it) }
        // A continue card resumes at its saved season and episode
        continueAdapter = CinemaContinueAdapter(emptyList()) { playInMainActivity(it.movie, it.season, it.episode) }
        binding.rvContinueWatching.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvContinueWatching.adapter = continueAdapter
        binding.rvTrendingNow.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvTrendingNow.adapter = trendingAdapter
        binding.rvPopularTvSeries.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvPopularTvSeries.adapter = seriesAdapter
        // Three columns; the scroll listener gets this layout manager and the activity, whose
        // paging fields are public.
        val gridLm = GridLayoutManager(this, 3)
        binding.rvCinemaGrid.layoutManager = gridLm
        binding.rvCinemaGrid.adapter = gridAdapter
        binding.rvCinemaGrid.addOnScrollListener(CinemaScrollListener(gridLm, this))

        // Five dots, so the hero never holds more than five titles (heroMovies is cut to
        // heroDots.size).
        heroDots = listOf(binding.dotHero0, binding.dotHero1, binding.dotHero2, binding.dotHero3, binding.dotHero4)
        // A dot past the loaded titles ignores taps; a valid tap restarts the 8-second timer from
        // that title.
        heroDots.forEachIndexed { i, dot -> dot.setOnClickListener { if (i < heroMovies.size) startHeroRotation(i) } }
        // getOrNull makes these buttons do nothing before the hero data arrives.
        binding.btnHeroWatchNow.setOnClickListener { heroMovies.getOrNull(heroIndex)?.let { openTitle(it) } }
        binding.btnHeroAddList.setOnClickListener {
            val movie = heroMovies.getOrNull(heroIndex) ?: return@setOnClickListener
            val isFav = CinemaMyListManager.toggleFavorite(this, movie)
            Toast.makeText(this, if (isFav) "❤️ Saved to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
        }

        binding.btnBackToKaraoke.setOnClickListener { finish() }
        binding.btnNavBottomHome.setOnClickListener { switchTab("home") }
        binding.btnNavBottomMovies.setOnClickListener { switchTab("movies") }
        binding.btnNavBottomSeries.setOnClickListener { switchTab("series") }
        binding.btnNavBottomMyList.setOnClickListener { switchTab("mylist") }
        binding.btnSeeAllTrending.setOnClickListener { switchTab("trending") }
        binding.btnSeeAllSeries.setOnClickListener { switchTab("series") }
        // Paging by button replaces the grid rather than appending to it; taps are ignored while a
        // load runs, and Prev stops at page 1.
        binding.btnPrevPage.setOnClickListener { if (currentPage > 1 && !isLoadingPage) fetchTmdbGrid(page = currentPage - 1, append = false) }
        // For example, on page 4 of 9 Next loads page 5; on page 9 hasMorePages is false and the
        // tap does nothing.
        binding.btnNextPage.setOnClickListener { if (hasMorePages && !isLoadingPage) fetchTmdbGrid(page = currentPage + 1, append = false) }

        // Search: the field shows on the toggle; hiding it clears the query and so restores the tab
        binding.layoutSearchInputContainer.visibility = View.GONE
        binding.btnToggleSearch.setOnClickListener {
            val show = binding.layoutSearchInputContainer.visibility != View.VISIBLE
            binding.layoutSearchInputContainer.visibility = if (show) View.VISIBLE else View.GONE
            // Clearing the text fires afterTextChanged with an empty query, which runs the search
            // path with a blank query.
            if (show) binding.etCinemaSearch.requestFocus() else binding.etCinemaSearch.setText("")
        }
        binding.etCinemaSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                currentSearchQuery = s?.toString()?.trim() ?: ""
                // runDebouncedSearch only debounces when the previous call is cancelled
                searchJob?.cancel()
                searchJob = lifecycleScope.launch { runDebouncedSearch(this@CinemaActivity, currentSearchQuery) }
            }
        })

        binding.btnFilterYear.setOnClickListener {
            // Built at tap time from the device clock: All Years first, then the current year down
            // to 1980, with each year as both its key and its label.
            val thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
            showFilterMenu(binding.btnFilterYear, listOf("" to "All Years") + (thisYear downTo 1980).map { "$it" to "$it" }) { selectedYear = it }
        }
        binding.btnFilterGenre.setOnClickListener {
            showFilterMenu(binding.btnFilterGenre, listOf("" to "All Genres") + TmdbMovie.genreMap.map { "${it.key}" to it.value }) { selectedGenreId = it }
        }
        binding.btnFilterCountry.setOnClickListener {
            showFilterMenu(binding.btnFilterCountry, countries) { selectedLanguage = it }
        }

        // heroMovies is still empty here, so home first shows without the hero; loadHomeData shows
        // it once titles arrive.
        updateTabVisibility()
        loadHomeData()
    }

    /**
     * Loads one grid page for the search query or the active tab: appended below the loaded pages
     * when paging on by scroll, in place of them otherwise. My List comes from the saved list.
     */
    fun fetchTmdbGrid(query: String = currentSearchQuery, page: Int, append: Boolean) {
        // Replaces any running grid load; see gridJob.
        gridJob?.cancel()
        isLoadingPage = true
        binding.pbCinemaLoading.visibility = View.VISIBLE
        gridJob = lifecycleScope.launch {
            val movies = mutableListOf<TmdbMovie>()
            // A non-blank query always wins over My List, so searching from My List searches TMDB.
            if (query.isBlank() && activeTab == "mylist") {
                movies.addAll(CinemaMyListManager.getMyList(this@CinemaActivity))
                // My List is a single page, so hasMorePages becomes false and the indicator reads
                // 1 / 1.
                totalTmdbPages = 1
            } else {
                // Runs on the IO dispatcher and fills movies in place; the list is read back on
                // the main thread after the call returns.
                withContext(Dispatchers.IO) { fetchTmdbGridPage(this@CinemaActivity, query, page, movies) }
            }
            // Set only after the load, so a load cancelled by a newer one leaves currentPage at
            // the page still on screen.
            currentPage = page
            hasMorePages = page < totalTmdbPages
            if (append) gridAdapter.appendData(movies) else gridAdapter.updateData(movies)
            binding.tvPageIndicator.text = "$page / $totalTmdbPages"
            binding.pbCinemaLoading.visibility = View.GONE
            isLoadingPage = false
        }
    }

    /**
     * Shows the sections of the active tab and marks its bottom tab.
     */
    fun updateTabVisibility() {
        val home = activeTab == "home"
        // The hero also needs loaded titles, so an empty trending result keeps it hidden on home.
        layoutHero.visibility = if (home && heroMovies.isNotEmpty()) View.VISIBLE else View.GONE
        // Reads the saved continue list on every call, so the section hides as soon as that list
        // is empty.
        layoutSectionContinue.visibility = if (home && CinemaContinueManager.getContinueList(this).isNotEmpty()) View.VISIBLE else View.GONE
        layoutSectionTrending.visibility = if (home) View.VISIBLE else View.GONE
        layoutSectionSeries.visibility = if (home) View.VISIBLE else View.GONE
        // The year, genre and country filters only apply on the Movies and Series tabs.
        layoutFiltersBar.visibility = if (activeTab == "movies" || activeTab == "series") View.VISIBLE else View.GONE
        // My List is always one page, so it has no pagination bar.
        binding.layoutPaginationBar.visibility = if (activeTab == "mylist") View.GONE else View.VISIBLE
        // The movies tab has no case of its own and takes the else title.
        tvGridTitle.text = when (activeTab) {
            "home" -> "🍿 POPULAR MOVIES"
            "trending" -> "🔥 TRENDING NOW"
            "series" -> "📺 TV SERIES"
            "mylist" -> "❤️ MY LIST"
            else -> "🎬 MOVIES"
        }
        // On the trending tab none of these four buttons matches, so all of them show dimmed at
        // 0.5.
        binding.btnNavBottomHome.alpha = if (home) 1f else 0.5f
        binding.btnNavBottomMovies.alpha = if (activeTab == "movies") 1f else 0.5f
        binding.btnNavBottomSeries.alpha = if (activeTab == "series") 1f else 0.5f
        binding.btnNavBottomMyList.alpha = if (activeTab == "mylist") 1f else 0.5f
    }

    /**
     * Fills home: continue watching, trending and popular series, the hero from the five
     * best-rated trending titles, and the grid's first page.
     */
    fun loadHomeData() {
        continueAdapter.updateData(CinemaContinueManager.getContinueList(this))
        lifecycleScope.launch {
            val trending = mutableListOf<TmdbMovie>()
            val series = mutableListOf<TmdbMovie>()
            // Both fetches run one after the other in a single IO block, and the UI updates below
            // wait for both.
            withContext(Dispatchers.IO) {
                loadHomeDataMovies(this@CinemaActivity, trending)
                fetchPopularTvSeries(this@CinemaActivity, series)
            }
            trendingAdapter.updateData(trending)
            seriesAdapter.updateData(series)
            // Sorted with VoteAverageDescendingComparator and cut to the dot count; with 12
            // trending titles, only the first five after sorting reach the hero.
            heroMovies = trending.sortedWith(VoteAverageDescendingComparator()).take(heroDots.size)
            // A search typed meanwhile keeps the home sections hidden
            if (activeTab == "home" && currentSearchQuery.isBlank()) updateTabVisibility()
            // Restarts at the first title; it returns without showing anything when trending came
            // back empty.
            startHeroRotation(0)
        }
        // Starts right away, alongside the home fetches, without waiting for them.
        fetchTmdbGrid(page = 1, append = false)
    }

    private fun switchTab(tab: String) {
        // Set before the search is cleared, so whatever the watcher restores uses the new tab.
        activeTab = tab
        // Clearing the search lets its watcher restore the tab
        if (binding.etCinemaSearch.text.isNotEmpty()) {
            binding.etCinemaSearch.setText("")
            return
        }
        updateTabVisibility()
        // Returning home fetches every home section again, not only the grid.
        if (tab == "home") loadHomeData() else fetchTmdbGrid(page = 1, append = false)
    }

    private fun showFilterMenu(anchor: TextView, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
        val popup = PopupMenu(this, anchor)
        // Each item's id is its index in options, which maps a tap back to its key.
        options.forEachIndexed { i, option -> popup.menu.add(0, i, i, option.second) }
        popup.setOnMenuItemClickListener { item ->
            onPick(options[item.itemId].first)
            anchor.text = options[item.itemId].second
            // Any filter change starts over at page 1 and replaces the grid.
            fetchTmdbGrid(page = 1, append = false)
            true
        }
        popup.show()
    }

    /**
     * Shows hero title [start], then the next every 8 seconds.
     */
    private fun startHeroRotation(start: Int) {
        // Cancelled before the empty check, so an empty list also stops the old loop.
        heroJob?.cancel()
        if (heroMovies.isEmpty()) return
        heroIndex = start
        heroJob = lifecycleScope.launch {
            while (true) {
                // Shows first and then waits, so a new rotation updates the hero at once.
                showHero(heroMovies[heroIndex])
                delay(8000)
                // Wraps to the start; with 5 titles, index 4 goes back to 0.
                heroIndex = (heroIndex + 1) % heroMovies.size
            }
        }
    }

    private fun showHero(movie: TmdbMovie) {
        binding.tvHeroTag.text = if (movie.mediaType == "tv") "📺 SERIES" else "🎬 MOVIE"
        binding.tvHeroTitle.text = movie.title
        binding.tvHeroSubtitle.text = "${movie.releaseYear} • ${movie.genresSubtitle}"
        // One decimal; for example, 7.46 shows as ⭐ 7.5.
        binding.tvHeroRatingTag.text = String.format("⭐ %.1f", movie.voteAverage)
        heroDots.forEachIndexed { i, dot ->
            dot.visibility = if (i < heroMovies.size) View.VISIBLE else View.GONE
            dot.setBackgroundResource(if (i == heroIndex) R.drawable.bg_cinenova_dot_active else R.drawable.bg_cinenova_dot_inactive)
        }
        // Cleared first, so the previous title's image never shows under the new text while the
        // new image loads.
        binding.ivHeroBackdrop.setImageDrawable(null)
        // The backdrop comes first and the poster is the fallback; with neither, the image stays
        // empty.
        val url = movie.backdropUrl ?: movie.posterUrl ?: return
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { loadHeroBackdropBitmap(this@CinemaActivity, url) }
            // Only if the hero has not moved on meanwhile
            if (bmp != null && heroMovies.getOrNull(heroIndex) == movie) binding.ivHeroBackdrop.setImageBitmap(bmp)
        }
    }

    private fun openTitle(movie: TmdbMovie) {
        // Movies carry no season or episode, so season 1 episode 1 is passed.
        if (movie.mediaType == "tv") showEpisodesDialog(movie) else playInMainActivity(movie, 1, 1)
    }

    private fun showEpisodesDialog(movie: TmdbMovie) {
        val dialog = Dialog(this)
        val dialogBinding = DialogTvEpisodesBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialogBinding.tvTvShowTitle.text = movie.title
        // Shared by the spinner listener and the episode tap, so a pick always plays in the season
        // currently shown.
        var season = 1
        val episodeAdapter = TvEpisodeAdapter(emptyList()) { episode ->
            dialog.dismiss()
            playInMainActivity(movie, season, episode.episodeNumber)
        }
        dialogBinding.rvTvEpisodes.layoutManager = LinearLayoutManager(this)
        dialogBinding.rvTvEpisodes.adapter = episodeAdapter
        // As many seasons as the card's season badge shows (seriesSeasonBadge: S1 to S1-4)
        val seasonCount = (movie.id % 4 + 1).toInt()
        // For example, id 10 gives 10 % 4 + 1 = 3, so the spinner lists Season 1 to Season 3.
        dialogBinding.spTvSeasons.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, (1..seasonCount).map { "Season $it" })
        dialogBinding.spTvSeasons.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner reports its first position, 0, once it is laid out; season is
                // already 1, so that call returns and the load below stays the only one for season
                // 1.
                if (position + 1 == season) return
                season = position + 1
                lifecycleScope.launch { loadSeasonEpisodes(episodeAdapter, movie.id, season, this@CinemaActivity) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        dialogBinding.btnCloseTvDialog.setOnClickListener { dialog.dismiss() }
        lifecycleScope.launch { loadSeasonEpisodes(episodeAdapter, movie.id, season, this@CinemaActivity) }
        dialog.show()
    }

    /**
     * Hands the title to MainActivity (its handleCinemaIntent plays it and records it under
     * Continue Watching) and closes the cinema screen.
     */
    private fun playInMainActivity(movie: TmdbMovie, season: Int, episode: Int) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task gets this intent
            // through onNewIntent and anything above it is closed, instead of a second instance
            // starting.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("EXTRA_MODE", "CINEMA")
            putExtra("EXTRA_MOVIE_ID", movie.id)
            putExtra("EXTRA_MOVIE_TITLE", movie.title)
            putExtra("EXTRA_MEDIA_TYPE", movie.mediaType)
            putExtra("EXTRA_RATING", movie.voteAverage)
            putExtra("EXTRA_YEAR", movie.releaseYear)
            putExtra("EXTRA_SEASON", season)
            putExtra("EXTRA_EPISODE", episode)
        }
        startActivity(intent)
        // Finishing here means Back from playback does not return to the cinema screen.
        finish()
    }
}

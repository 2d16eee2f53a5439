/*
 * Drives the cinema screen under Robolectric. It opens CinemaActivity directly or from
 * MainActivity, waits for grids and rows that load off the main thread, and compares what is shown
 * with the TMDB replies the test fetches itself from the same paths. Every interaction follows one
 * pattern: act, call idle() to run posted main-thread work, then let waitFor poll a condition for
 * up to 20 seconds. MainActivity controllers started here are collected in mains and destroyed
 * after each test. The later tests call the grid fetcher, the file cache, CinemaAdapter's poster
 * loading and the My List and continue-watching stores directly.
 */
package com.selrovo.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.data.CinemaContinueManager as Continue
import com.selrovo.app.data.CinemaDataCacheManager as Cache
import com.selrovo.app.data.CinemaMyListManager as MyList
import com.selrovo.app.data.TmdbMovie
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CinemaTest {
    /**
     * Base of every expected TMDB URL and cache key. The app's cache keys are this base plus the
     * path with an empty api_key, as cached() and the cache checks show.
     */
    private val api = "https://api.themoviedb.org/3/"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() = standin.StandInServer.ensureStarted()

    /**
     * Reads a TMDB reply directly over HTTP, so expectations come from the same data the app
     * receives for that path.
     */
    private fun tmdb(path: String) = JSONObject(URL(api + path).readText())
    /**
     * Turns "results" into TmdbMovie objects. An entry without media_type counts as a movie, so tv
     * entries in mixed trending lists keep their type.
     */
    private fun results(path: String) = tmdb(path).getJSONArray("results").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).let { o -> TmdbMovie.fromJson(o, o.optString("media_type", "movie")) } }
    }
    /**
     * Advances the paused main looper by ms, running callbacks that are due within that time. With
     * the default of 0 it runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each round gives the looper 10 ms and sleeps 50 ms of real time so background fetches can
     * finish. If 20 s pass without cond holding, the final assertTrue fails with the label what.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!cond() && System.currentTimeMillis() < end) { idle(10); Thread.sleep(50) }
        assertTrue(what, cond())
    }
    private fun <T : View> CinemaActivity.v(id: Int): T = findViewById(id)
    private fun CinemaActivity.text(id: Int) = v<TextView>(id).text.toString()
    private fun CinemaActivity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun CinemaActivity.count(id: Int) = v<RecyclerView>(id).adapter!!.itemCount
    private fun CinemaActivity.click(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * Works only for positions that are already laid out. For a card that is not attached, the !!
     * throws.
     */
    private fun CinemaActivity.card(pos: Int): View = v<RecyclerView>(R.id.rvCinemaGrid).findViewHolderForAdapterPosition(pos)!!.itemView
    /**
     * Also requires isLoadingPage to be false, because the count alone could match while the next
     * page is still loading.
     */
    private fun CinemaActivity.waitGrid(n: Int) = waitFor("grid of $n") { !isLoadingPage && count(R.id.rvCinemaGrid) == n }
    /**
     * Clicks the entry of the most recent PopupWindow whose item text equals label exactly. If no
     * entry matches, first() throws NoSuchElementException.
     */
    private fun pickPopup(label: String) {
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }, 0); idle()
    }
    private val mains = mutableListOf<ActivityController<MainActivity>>()
    @After fun stopMain() = mains.forEach { it.destroy() } // frees the remote server's ports for later tests
    /**
     * Every controller is kept so that stopMain destroys it, including those whose activity has
     * started others.
     */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { mains += it; idle() }
    private fun open(intent: Intent): CinemaActivity {
        // Checks the target before launching, so a wrong navigation fails here rather than in a
        // later lookup.
        assertEquals(CinemaActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(CinemaActivity::class.java, intent).setup().get().also { idle() }
    }
    private fun openFrom(main: MainActivity): CinemaActivity {
        main.findViewById<View>(R.id.btnControlCinema).performClick()
        // Robolectric records the started intent instead of launching it, and open() launches it.
        return open(shadowOf(main).nextStartedActivity)
    }
    private fun startCinema() = open(Intent(app, CinemaActivity::class.java))
    /**
     * A dot counts as active when its background drawable was created from the active-dot
     * resource.
     */
    private fun CinemaActivity.dotOn(id: Int) = shadowOf(v<View>(id).background).createdFromResId == R.drawable.bg_cinenova_dot_active

    // 1. Home: hero of the best-rated trending titles with backdrop and dots, the three rows, cached
    @Test fun homeShowsHeroRowsAndCachesForADay() {
        val main = startMain().get()
        val trending = results("trending/all/day")
        // A watched entry is added before the screen opens, so the continue row must show exactly
        // one item.
        Continue.addOrUpdateWatched(main, trending[0])
        // The song panel's Cinema entry opens the cinema screen as the Cinema button does
        main.findViewById<View>(R.id.btnMainFilterDropdown).performClick(); idle()
        pickPopup("🎬 Cinema Movies & Series")
        assertEquals(CinemaActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        val c = openFrom(main)
        val series = results("tv/popular")
        // Waits until both row adapters hold as many items as their replies.
        waitFor("home rows") { c.count(R.id.rvTrendingNow) == trending.size && c.count(R.id.rvPopularTvSeries) == series.size }
        assertTrue(c.shown(R.id.layoutHeroBanner) && c.shown(R.id.layoutSectionContinue))
        assertEquals(1, c.count(R.id.rvContinueWatching))
        // The hero cycles through the trending titles sorted by vote average, highest first. Dot n
        // shows best[n], so dotHero2 shows the third best.
        val best = trending.sortedByDescending { it.voteAverage }
        assertEquals(best[0].title, c.text(R.id.tvHeroTitle))
        assertTrue(c.dotOn(R.id.dotHero0))
        c.click(R.id.dotHero2)
        assertEquals(best[2].title, c.text(R.id.tvHeroTitle))
        assertTrue(c.dotOn(R.id.dotHero2) && !c.dotOn(R.id.dotHero0))
        waitFor("hero backdrop") { c.v<android.widget.ImageView>(R.id.ivHeroBackdrop).drawable != null }
        // The keys are full URLs with an empty api_key, and 24 is the maximum age in hours.
        for (u in listOf("trending/all/day?api_key=", "tv/popular?api_key=")) assertNotNull(u, Cache.getCachedJson(c, api + u, 24))
    }

    // 2. Tabs switch the sections and the grid; the heart adds to and removes from My List
    @Test fun tabsSwitchGridAndHeartEditsMyList() {
        val c = startCinema()
        // Movies is the grid shown at start, so its first page fills the grid before any tab is
        // clicked.
        val movies = tmdb("discover/movie?page=1")
        c.waitGrid(movies.getJSONArray("results").length())
        c.click(R.id.btnNavBottomSeries)
        c.waitGrid(results("discover/tv?page=1").size)
        // The Series tab hides the home hero and trending sections and shows the filter bar.
        assertFalse(c.shown(R.id.layoutHeroBanner) || c.shown(R.id.layoutSectionTrending))
        assertTrue(c.shown(R.id.layoutDropdownFiltersBar))
        c.click(R.id.btnNavBottomMovies)
        c.waitGrid(movies.getJSONArray("results").length())
        // The indicator reads "current / total_pages", taken from the page-1 reply.
        assertEquals("1 / ${movies.getInt("total_pages")}", c.text(R.id.tvPageIndicator))
        // The heart on card 1 must add exactly that movie to My List.
        c.card(1).findViewById<View>(R.id.btnMovieHeart).performClick()
        val picked = results("discover/movie?page=1")[1]
        assertEquals(listOf(picked.id), MyList.getMyList(c).map { it.id })
        c.click(R.id.btnNavBottomMyList)
        c.waitGrid(1)
        // The My List grid has no paging bar.
        assertFalse(c.shown(R.id.layoutPaginationBar))
        assertEquals(picked.title, c.card(0).findViewById<TextView>(R.id.tvMovieTitle).text.toString())
        // A second heart click removes the entry, which empties the list.
        c.card(0).findViewById<View>(R.id.btnMovieHeart).performClick()
        assertTrue(MyList.getMyList(c).isEmpty())
        c.click(R.id.btnNavBottomHome)
        waitFor("home again") { c.shown(R.id.layoutHeroBanner) && c.shown(R.id.layoutSectionTrending) }
    }

    // 3. Search and its clearing, the three filters, paging by scroll and by the bar up to the last page
    @Test fun searchFiltersAndPaging() {
        val c = startCinema()
        val page1 = results("discover/movie?page=1")
        c.waitGrid(page1.size)
        c.click(R.id.btnNavBottomMovies)
        c.click(R.id.btnToggleSearch)
        // After the text changes, idle(350) advances the looper past any delayed work that the
        // change posted.
        c.v<TextView>(R.id.etCinemaSearch).text = "the"
        idle(350)
        c.waitGrid(results("search/multi?query=the").size)
        // The grid title quotes the query in upper case, so "the" appears as "THE".
        assertTrue(c.text(R.id.tvGridTitle).contains("\"THE\""))
        // Turning search off goes back to the page-1 discover grid with the filter bar shown.
        c.click(R.id.btnToggleSearch)
        idle(350)
        c.waitGrid(page1.size)
        assertTrue(c.shown(R.id.layoutDropdownFiltersBar))
        val pages = tmdb("discover/movie?page=1").getInt("total_pages")
        val grid = c.v<RecyclerView>(R.id.rvCinemaGrid)
        // Each large scroll reaches the bottom and appends the next page. The extra round at the
        // last page must load nothing, so the count equals the sum of all pages.
        repeat(pages + 1) { grid.scrollBy(0, 100000); idle(); waitFor("scroll paging") { !c.isLoadingPage } }
        assertEquals((1..pages).sumOf { results("discover/movie?page=$it").size }, c.count(R.id.rvCinemaGrid))
        assertEquals("$pages / $pages", c.text(R.id.tvPageIndicator))
        // Prev replaces the appended grid with a single page of results.
        c.click(R.id.btnPrevPage)
        c.waitGrid(page1.size)
        // The extra Next at the last page must leave the indicator at "pages / pages" and the grid
        // holding only that page.
        repeat(pages + 1) { c.click(R.id.btnNextPage); waitFor("next page") { !c.isLoadingPage } }
        assertEquals("$pages / $pages", c.text(R.id.tvPageIndicator))
        assertEquals(results("discover/movie?page=$pages").size, c.count(R.id.rvCinemaGrid))
        var query = "discover/movie?page=1"
        // The filters add up: each choice appends its parameter to the earlier ones. The first
        // card must then match the first result of the narrowed reply.
        for ((button, label, param) in listOf(Triple(R.id.btnFilterGenre, "Drama", "&with_genres=18"),
                Triple(R.id.btnFilterYear, "2024", "&primary_release_year=2024"),
                Triple(R.id.btnFilterCountry, "Philippines", "&with_original_language=tl"))) {
            c.click(button); pickPopup(label)
            query += param
            val narrowed = results(query)
            c.waitGrid(narrowed.size)
            assertEquals(narrowed[0].title, c.card(0).findViewById<TextView>(R.id.tvMovieTitle).text.toString())
        }
    }

    // 4. A movie card goes to the karaoke screen's web player; a series picks season and episode first
    @Test fun watchPlaysMovieAndSeriesThroughEpisodes() {
        val mainCtl = startMain()
        val main = mainCtl.get()
        val c = openFrom(main)
        val movie = results("discover/movie?page=1")[0]
        c.waitGrid(results("discover/movie?page=1").size)
        // A movie card finishes the cinema screen and starts MainActivity with a play intent.
        c.card(0).findViewById<View>(R.id.layoutMovieCard).performClick()
        assertTrue(c.isFinishing)
        val play = shadowOf(c).nextStartedActivity
        assertEquals(MainActivity::class.java.name, play.component?.className)
        // Delivers the play intent to the running MainActivity. It loads the embed URL for the
        // movie's id and records the movie as watched.
        mainCtl.newIntent(play); idle()
        val web = main.findViewById<WebView>(R.id.wvMainVideoEmbed)
        assertEquals("https://vidsrc.to/embed/movie/${movie.id}", shadowOf(web).lastLoadedUrl)
        assertEquals(movie.id, Continue.getContinueList(main)[0].movie.id)
        // Back hides the web player and starts the cinema screen again.
        main.findViewById<View>(R.id.btnBackToCinema).performClick()
        assertEquals(View.GONE, web.visibility)
        val c2 = open(shadowOf(main).nextStartedActivity)
        waitFor("hero") { c2.shown(R.id.layoutHeroBanner) }
        // Watch Now acts on the best-rated trending title. In these replies that title opens the
        // season and episode dialog instead of playing directly.
        val show = results("trending/all/day").maxByOrNull { it.voteAverage }!!
        c2.click(R.id.btnHeroWatchNow)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(show.title, dialog.findViewById<TextView>(R.id.tvTvShowTitle).text.toString())
        val episodes = dialog.findViewById<RecyclerView>(R.id.rvTvEpisodes)
        fun season(n: Int) = tmdb("tv/${show.id}/season/$n").getJSONArray("episodes").length()
        // Season 1's episodes load first, and their count must equal the episodes in the season-1
        // reply.
        waitFor("season 1") { episodes.adapter!!.itemCount == season(1) }
        var reloaded = false
        // The observer tells a real reload apart from season 1 happening to have as many episodes
        // as season 2.
        episodes.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { reloaded = true } })
        // Spinner index 1 is season 2.
        dialog.findViewById<Spinner>(R.id.spTvSeasons).setSelection(1); idle()
        waitFor("season 2") { reloaded && episodes.adapter!!.itemCount == season(2) }
        // Adapter position 2 is episode 3. The dialog closes and the intent carries "tv", season 2
        // and episode 3.
        episodes.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertFalse(dialog.isShowing)
        val ep = shadowOf(c2).nextStartedActivity
        assertEquals(listOf("tv", 2, 3), listOf(ep.getStringExtra("EXTRA_MEDIA_TYPE"), ep.getIntExtra("EXTRA_SEASON", 0), ep.getIntExtra("EXTRA_EPISODE", 0)))
        mainCtl.newIntent(ep); idle()
        assertEquals("https://vidsrc.to/embed/tv/${show.id}/2/3", shadowOf(web).lastLoadedUrl)
        // Continue watching shows the season and episode as "S2 E3".
        assertEquals("S2 E3", Continue.getContinueList(main)[0].displayBadge)
        val c3 = openFrom(main)
        // Back to karaoke finishes the cinema screen.
        c3.click(R.id.btnBackToKaraoke)
        assertTrue(c3.isFinishing)
    }

    // The grid's URL per tab, search, filter and page (the cache keeps each reply under its URL)
    @Test fun gridUrlPerTabFilterAndPage() {
        val c = startCinema()
        c.waitGrid(results("discover/movie?page=1").size)
        // Sets the tab, then calls fetchTmdbGridPage directly. The results are collected into the
        // list it is given, and only their ids are returned.
        fun fetch(tab: String, query: String = "", page: Int = 1) =
            mutableListOf<TmdbMovie>().also { c.activeTab = tab; fetchTmdbGridPage(c, query, page, it) }.map { it.id }
        fun cached(path: String) = assertNotNull(path, Cache.getCachedJson(c, "$api$path", 24))
        // The default grid's key lists the page first, then any filters.
        cached("discover/movie?api_key=&page=1")
        assertEquals(results("discover/tv?page=1").map { it.id }, fetch("series"))
        cached("discover/tv?api_key=&page=1")
        // The trending tab with page 2. totalTmdbPages is taken from that reply's total_pages.
        assertEquals(results("trending/all/day?page=2").map { it.id }, fetch("trending", page = 2))
        cached("trending/all/day?api_key=&page=2")
        assertEquals(tmdb("trending/all/day").getInt("total_pages"), c.totalTmdbPages)
        // A query turns any tab into search/multi, with spaces encoded as "+".
        fetch("series", "the lantern")
        cached("search/multi?api_key=&query=the+lantern&page=1")
        // Filters follow the page in the order year, genre, language. For series the year becomes
        // first_air_date_year.
        c.selectedYear = "2023"; c.selectedGenreId = "18"; c.selectedLanguage = "en"
        assertEquals(results("discover/movie?primary_release_year=2023&with_genres=18&with_original_language=en").map { it.id }, fetch("movies"))
        cached("discover/movie?api_key=&page=1&primary_release_year=2023&with_genres=18&with_original_language=en")
        fetch("series")
        cached("discover/tv?api_key=&page=1&first_air_date_year=2023&with_genres=18&with_original_language=en")
    }

    // Cached replies count for 24 hours from their writing, no longer
    @Test fun cacheServesADayOld() {
        val c = startCinema()
        c.waitGrid(results("discover/movie?page=1").size)
        val url = "${api}discover/movie?api_key=&page=1"
        // A cached reply is a file named after the URL string's hashCode in
        // cacheDir/tmdb_api_cache. Its age is read from the file's modification time.
        val file = File(File(c.cacheDir, "tmdb_api_cache"), "${url.hashCode()}.json")
        file.setLastModified(System.currentTimeMillis() - 23 * 3600_000L)
        // At 23 hours old the file is still served, but at 25 hours the 24-hour limit gives null.
        assertEquals(file.readText(), Cache.getCachedJson(c, url, 24))
        file.setLastModified(System.currentTimeMillis() - 25 * 3600_000L)
        assertNull(Cache.getCachedJson(c, url, 24))
    }

    // A card rebound to a movie without a poster before the last one's poster arrives keeps its fallback
    @Test fun reboundCardIgnoresLatePoster() {
        val m = results("discover/movie?page=1")[0]
        // The holder is bound to late and then at once to a poster-less copy, so late's poster
        // arrives after the rebind.
        val late = m.copy(posterPath = "https://image.tmdb.org/t/p/w185" + m.posterPath)
        val ad = com.selrovo.app.ui.CinemaAdapter(listOf(late, m.copy(posterPath = null))) {}
        val rv = RecyclerView(app).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(app) }
        val h = ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, 0); ad.bindViewHolder(it, 1) }
        // Waits until late's poster is in posterCache, so the late load has finished before the
        // views are checked.
        waitFor("late poster") { com.selrovo.app.ui.CinemaAdapter.posterCache[late.posterUrl!!] != null }
        // The late poster must not replace the fallback: the image stays hidden and the fallback
        // text visible.
        assertEquals(View.GONE to View.VISIBLE, h.ivPoster.visibility to h.tvPosterFallback.visibility)
    }

    // A result without artwork (JSON null paths) gives no image URLs
    @Test fun nullArtworkPathsGiveNoImageUrls() {
        // Explicit JSON nulls must give no URLs for either poster or backdrop.
        val m = TmdbMovie.fromJson(JSONObject("""{"id":7,"title":"T","poster_path":null,"backdrop_path":null}"""))
        assertEquals(null to null, m.posterUrl to m.backdropUrl)
    }

    // My List toggles, newest first; continue watching keeps one entry a title, newest first, at most 20
    @Test fun myListAndContinueWatchingUpdates() {
        val (a, b) = results("discover/movie?page=1")
        // toggleFavorite returns true when it adds a title and false when it removes one.
        assertTrue(MyList.toggleFavorite(app, a) && MyList.toggleFavorite(app, b))
        // My List is ordered newest first.
        assertEquals(listOf(b.id, a.id), MyList.getMyList(app).map { it.id })
        assertFalse(MyList.toggleFavorite(app, a) || MyList.isFavorite(app, a.id))
        assertEquals(listOf(b.id), MyList.getMyList(app).map { it.id })
        Continue.addOrUpdateWatched(app, a)
        Continue.addOrUpdateWatched(app, b)
        // Adding a again moves it to the front and stores season 2, episode 5.
        Continue.addOrUpdateWatched(app, a, 2, 5)
        val list = Continue.getContinueList(app)
        assertEquals(listOf(a.id, b.id), list.map { it.movie.id })
        assertEquals(2 to 5, list[0].season to list[0].episode)
        val all = results("discover/movie?page=1") + results("discover/tv?page=1")
        all.forEach { Continue.addOrUpdateWatched(app, it) }
        // After more than 20 additions only the last 20 remain, newest first.
        assertEquals(all.takeLast(20).reversed().map { it.id }, Continue.getContinueList(app).map { it.movie.id })
    }
}

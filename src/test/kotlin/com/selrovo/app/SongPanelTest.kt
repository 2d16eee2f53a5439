/*
 * Robolectric tests that drive MainActivity's song panel and the database, sync and download code
 * behind it. start() builds the activity and polls until the background sync has stored the
 * highest synced code and the HUD shows the total count. After that, open(), search() and choose()
 * press the panel's controls, and waitFor() idles the main looper until the adapter's rows match.
 * The database, sync and download tests call KaraokeDatabase, SongSyncManager and MainActivity
 * methods directly, against local HttpServer instances made by serve(), whose request URIs collect
 * in asked. clean() resets the database singleton and the song queue before and after each test.
 */
package com.selrovo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.data.SongSyncManager
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 7: the karaoke screen's song panel, the song sync and the offline download. */
@RunWith(RobolectricTestRunner::class)
class SongPanelTest {
    /** The stand-in's songs (stubs/server/data/songs.txt), and those a new user's sync brings. */
    private val data = File(System.getProperty("standin.dir"), "data/songs.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("|") }
        .map { Song(it[0].toInt(), it[2], it[3], "${it[0]}.${it[1]}", it[1], 1L, language = it[4], style = it[5]) }
    /**
     * Each data line is split on "|" into code, ext, title, singer, language and style, and its
     * filename becomes "code.ext". Songs whose code is above FACTORY_BLOB_MAX_CODE are the ones
     * the tests expect a new user's sync to insert, and start() waits for the last of them.
     */
    private val synced = data.filter { it.code > SongSyncManager.FACTORY_BLOB_MAX_CODE }
    /**
     * Set by start(); tests that build their own activity never touch it.
     */
    private lateinit var a: MainActivity
    /**
     * Null in tests that skip start(), which is why stop() uses a safe call.
     */
    private var main: ActivityController<MainActivity>? = null
    /**
     * Every server made by serve() is stopped in stop(), so its port is released.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * Filled from the HttpServer handler threads, so serve() appends under synchronized(asked);
     * sync() clears it before each run.
     */
    private val asked = mutableListOf<String>()

    /**
     * resetInstance makes the next getInstance open the database afresh, and clear empties the
     * process-wide queue that the reserve buttons fill.
     */
    @Before fun clean() { KaraokeDatabase.resetInstance(); SongQueueManager.clear() }
    @After fun stop() { main?.destroy(); servers.forEach { it.stop(0) }; clean() }

    /**
     * Runs main-looper tasks due within 50 ms of virtual time, then sleeps 20 ms of real time so
     * coroutine and HTTP threads can make progress before the next check.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
    /**
     * Polls cond, idling between checks; once 20 s of real time have passed, the assertion fails
     * with what as its message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { assertTrue(what, System.currentTimeMillis() < end); idle() }
    }
    /**
     * Runs a suspend query on the singleton database and blocks the test thread until it returns.
     */
    private fun <T> q(block: suspend KaraokeDatabase.() -> T) = runBlocking { KaraokeDatabase.getInstance(getApplication()).block() }
    private fun codes(l: List<Song>) = l.map { it.code }
    private fun toast() = ShadowToast.getTextOfLatestToast() ?: ""
    private val panel get() = a.binding.layoutMainScreenInlineSearch
    private val rv get() = a.binding.rvMainInlineSuggestions
    /**
     * Casts to SongAdapter, so it only works while a song list is shown, not the History view.
     */
    private fun rows() = (rv.adapter as SongAdapter).getItems()
    /**
     * A row's views exist only once the RecyclerView has bound a holder for that position, so this
     * waits for it before looking up id inside it.
     */
    private fun row(i: Int, id: Int): TextView {
        waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(id)
    }
    /**
     * Depth-first walk that returns v itself when it matches c, followed by every matching
     * descendant in child order.
     */
    private fun <T : View> find(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)) else listOf()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), c) } } ?: listOf())

    /** The karaoke screen of a new user, once onResume's sync has brought the stand-in's songs and counted them. */
    private fun start() {
        // The server must be running before setup(), because onResume starts the sync.
        standin.StandInServer.ensureStarted()
        // setup() runs create, start and resume, so onResume's sync is already under way.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = main!!.get()
        var n = 0
        waitFor("onResume's sync and its count") {
            // Re-runs the sync on every 150th poll, so the wait does not depend on the single run
            // that onResume starts.
            if (++n % 150 == 0) a.checkAndSyncSongsInBackground()
            // Ready once the last synced code is stored and the HUD line begins with the
            // database's current total followed by a space.
            q { getSongByCode(synced.last().code) } != null && a.binding.tvHudSongSinger.text.startsWith("${q { getTotalSongCount() }} ")
        }
    }
    private fun open() {
        // The songbook button toggles the panel, and it becomes visible at once, before any rows
        // load.
        a.binding.btnControlSongbook.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        waitFor("first page") { (rv.adapter?.itemCount ?: 0) > 0 }
    }
    private fun search(text: String, cond: (List<Song>) -> Boolean) {
        // Setting the text is what starts the search, and its results arrive asynchronously, so
        // the rows are awaited rather than read straight away.
        a.binding.etMainInlineSearch.setText(text)
        waitFor("search '$text'") { cond(rows()) }
    }
    /** Picks the entry whose label holds [label] in the popup that the dropdown button shows. */
    private fun choose(label: String) {
        a.binding.btnMainFilterDropdown.performClick()
        // The popup is its own window; the newest window's last ListView is taken as the dropdown
        // list.
        val list = WindowManagerGlobal.getInstance().windowViews.flatMap { find(it, ListView::class.java) }.last()
        // Picks the first entry whose text contains label, so a label must not also be part of an
        // earlier entry.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().contains(label) }
        list.performItemClick(null, i, 0)
        // Only the three labels in the string may leave the dropdown button's text unchanged;
        // every other choice must show its label on the button.
        assertTrue(label in "Live TV Cinema Lahat" || a.binding.btnMainFilterDropdown.text.contains(label))
    }

    @Test fun songBookButtonOpensThePanelWhichLoadsPagesOnScrolling() {
        start()
        // Adds codes 30001..30150, so the list is longer than the first page of 100.
        q { insertBatchSongs((1..150).map { Song(30000 + it, "EXTRA $it", "X", "$it.mid", "mid", 1L) }) }
        val all = codes(q { searchSongs("", 1000, 0) })
        open()
        waitFor("first page of 100") { rows().size == 100 }
        assertEquals(all.take(100), codes(rows()))
        // Scrolls on each poll until every page has loaded, then checks that the order matches the
        // database's unfiltered order.
        waitFor("the rest on scrolling") { rv.scrollBy(0, 3000); rows().size == all.size }
        assertEquals(all, codes(rows()))
        a.binding.btnControlSongbook.performClick()
        // A second press of the same button hides the panel.
        waitFor("panel closed") { panel.visibility == View.GONE }
    }

    @Test fun searchLettersAndDropdownFilterThePanel() {
        start()
        open()
        val song = synced.first { it.ext == "mid" }
        // Uses the title's last word and the singer's first word, typed in lowercase, so matching
        // must ignore case and span both fields.
        val words = listOf(song.title.split(" ").last(), song.singer.split(" ").first())
        search(words.joinToString(" ").lowercase()) { r -> song.code in codes(r) && r.all { s -> words.all { "${s.title} ${s.singer}".contains(it, true) } } }
        // Digits match codes by prefix: every synced code whose decimal form starts with 2000
        // appears, in ascending order.
        search("2000") { codes(it) == codes(synced).filter { c -> "$c".startsWith("2000") }.sorted() }
        // An empty query shows the whole database, which after the sync holds exactly the synced
        // songs.
        search("") { it.size == synced.size }
        val letters = find(a.binding.layoutMainLetterFilters, TextView::class.java)
        // Letter chips are plain TextViews; K keeps only titles starting with K.
        letters.first { it.text == "K" }.performClick()
        waitFor("letter K") { codes(rows()).toSet() == codes(synced.filter { it.title.startsWith("K") }).toSet() }
        letters.first { it.text == "ALL" }.performClick()
        waitFor("all letters") { rows().size == synced.size }

        q { toggleFavorite(song.code) }
        choose("Favorites")
        waitFor("favourites") { codes(rows()) == listOf(song.code) }
        for (kind in listOf("Karaoke", "MTV", "KTV")) {
            choose(kind)
            val count = q { getTotalSongCount(kind.lowercase()) }
            // Each category must show exactly the database's count for its lowercase name. Karaoke
            // rows are neither MTV nor KTV, and MTV and KTV rows carry their own flag.
            waitFor(kind) { rows().size == count && rows().all { s -> if (kind == "Karaoke") !s.isMtv && !s.isKtv else if (kind == "MTV") s.isMtv else s.isKtv } }
        }
        q { addSongToHistory(song.code, song.title, song.singer, 88) }
        choose("History")
        // Choosing History replaces the adapter with a HistoryAdapter, so rows() cannot be used
        // here.
        waitFor("history") { (rv.adapter as? HistoryAdapter)?.itemCount == 1 }
        // Artists and Genres only have to be selectable from the dropdown.
        choose("Artists")
        choose("Genres")
        choose("Live TV")
        // Live TV opens a dialog holding the channel list instead of filtering rows.
        assertTrue(ShadowDialog.getLatestDialog().run { isShowing && findViewById<View>(R.id.rvLiveTvChannels) != null })
        choose("Cinema")
        // Cinema starts CinemaActivity.
        assertEquals(CinemaActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun songAndHistoryRowsReservePlayAndFavourite() {
        start()
        val (first, second) = synced.filter { it.ext == "mid" }
        // The 5 ms sleep gives second a later history time, so it lists first, because history is
        // newest first.
        q { addSongToHistory(first.code, first.title, "", 90); Thread.sleep(5); addSongToHistory(second.code, second.title, "", 70) }
        open()
        search("${first.code}") { codes(it) == listOf(first.code) }
        // Reserve appends the song to SongQueueManager's queue and toasts its title.
        row(0, R.id.btnItemReserve).performClick()
        assertEquals(listOf(first.code), codes(SongQueueManager.getQueue()))
        assertTrue(toast().contains(first.title))
        row(0, R.id.btnItemFavorite).performClick()
        // The first press adds a favourite, and the toast begins with the add word.
        waitFor("favourite toast") { toast().startsWith("Naidagdag") }
        assertEquals(listOf(first.code), codes(q { getFavoriteSongs() }))
        // A second press removes it; the database list empties and the toast begins with the
        // remove word.
        row(0, R.id.btnItemFavorite).performClick()
        waitFor("favourite removed") { q { getFavoriteSongs() }.isEmpty() && toast().startsWith("Inalis") }
        choose("History")
        waitFor("history rows") { rv.adapter?.itemCount == 2 }
        // History row 0 is second, the newest entry, so reserving it after first gives the queue
        // [first, second].
        row(0, R.id.btnHistoryReserve).performClick()
        waitFor("history reserve") { codes(SongQueueManager.getQueue()) == listOf(first.code, second.code) }
        // Row 1 is first; playing it puts its title in the HUD and closes the panel.
        row(1, R.id.btnHistoryPlay).performClick()
        waitFor("history play") { a.binding.tvHudSongTitle.text.contains(first.title) && panel.visibility == View.GONE }

        open()
        // Goes back to the unfiltered list before searching, because History was the last choice.
        choose("Lahat")
        search("${second.code}") { codes(it) == listOf(second.code) }
        row(0, R.id.btnItemPlay).performClick()
        // The HUD title changes as soon as Play is pressed, while the panel's closing is awaited.
        assertTrue(a.binding.tvHudSongTitle.text.contains(second.title))
        waitFor("panel closed on play") { panel.visibility == View.GONE }
    }

    @Test fun rescanScansTheFolderAsksTheServerAndRefreshesListAndCount() {
        start()
        open()
        // The highest synced code of at most five digits is deleted, so only the rescan's server
        // query can bring it back.
        val top = synced.filter { it.code <= 99999 }.maxOf { it.code }
        q { deleteSongByCode(top) }
        // The filename holds code, title and singer separated by " - "; the rescan must store code
        // 91700 with the title LOCAL TUNE.
        File(a.songsFolder, "91700 - LOCAL TUNE - HOME SINGER.mid").writeBytes(ByteArray(64) { 1 })
        a.binding.btnMainRescanSongs.performClick()
        // A toast beginning with ✅ marks the end of the rescan.
        waitFor("rescan done") { toast().startsWith("✅") }
        assertEquals("LOCAL TUNE", q { getSongByCode(91700) }?.title)
        assertNotNull(q { getSongByCode(top) })
        waitFor("list refreshed") { codes(rows()).containsAll(listOf(91700, top)) }
        val count = q { getTotalSongCount() }
        // The HUD count must follow the new total after the rescan.
        waitFor("song count") { a.binding.tvHudSongSinger.text.startsWith("$count ") }
    }

    @Test fun downloadButtonSavesTheSongOfflineOrSaysItFailed() {
        start()
        open()
        // Runs the same steps for one synced mid song and for code 100001, which must already be
        // in the database.
        for (code in listOf(synced.first { it.ext == "mid" }.code, 100001)) {
            val song = q { getSongByCode(code) }!!
            assertFalse(a.isSongDownloaded(song))
            search("$code") { codes(it) == listOf(code) }
            row(0, R.id.btnItemDownload).performClick()
            waitFor("downloaded $code") { toast().startsWith("✅") }
            // The download writes a non-empty file under songsFolder with the song's filename, and
            // isSongDownloaded then reports it.
            assertTrue(File(a.songsFolder, song.filename).length() > 0 && a.isSongDownloaded(song))
            // After a download the row's download button text becomes ✅.
            waitFor("row shows it") { row(0, R.id.btnItemDownload).text == "✅" }
        }
        // Code 95555 is inserted only into the local database, so its download must fail.
        q { insertBatchSongs(listOf(Song(95555, "LOST", "X", "95555.mid", "mid", 1L))) }
        search("95555") { codes(it) == listOf(95555) }
        row(0, R.id.btnItemDownload).performClick()
        // A failure is reported in a toast that begins with ❌ and names the code, and no file is
        // left behind.
        waitFor("failure said") { toast().startsWith("❌") && toast().contains("95555") }
        assertFalse(File(a.songsFolder, "95555.mid").exists())
    }

    @Test fun databaseSearchLetterCategoryFavouriteAndHistoryQueries() {
        // This test has no activity or sync, so the database holds only data plus a "#"-titled
        // song with code 1.
        val songs = data + Song(1, "#1 HIT", "X", "1.mid", "mid", 1L)
        q { insertBatchSongs(songs) }
        assertEquals(songs.size, q { searchSongs("", 1000, 0) }.size)
        // In the unfiltered order the "#"-titled song comes last.
        assertEquals(1, q { searchSongs("", 1000, 0) }.last().code)
        assertEquals(codes(songs).filter { "$it".startsWith("1000") }.sorted(), codes(q { searchSongs("1000", 1000, 0) }))
        val morning = data.first { it.title == "MORNING RIVER" }
        // "morn riv" matches word beginnings in order, so only MORNING RIVER is found.
        assertEquals(listOf(morning.code), codes(q { searchSongs("morn riv") }))
        // A fragment inside a word still matches, in either title or singer.
        assertEquals(codes(data.filter { "${it.title} ${it.singer}".contains("ornin", true) }).toSet(), codes(q { searchSongs("ornin") }).toSet())
        for (type in listOf("karaoke", "mtv", "ktv")) {
            // The karaoke filter is every song whose ext is not mp4, while mtv and ktv follow the
            // song's flags.
            val want = songs.filter { if (type == "karaoke") it.ext != "mp4" else if (type == "mtv") it.isMtv else it.isKtv }
            assertEquals(type, codes(want).toSet(), codes(q { searchSongs("", 1000, 0, type) }).toSet())
        }
        val s = data.filter { it.title.startsWith("S") }
        // The letter is matched case-insensitively, and the results are ordered by title.
        assertEquals(codes(s.sortedBy { it.title }), codes(q { getSongsByLetter('s', 1000, 0) }))
        assertEquals(codes(s.filter { it.isKtv }).toSet(), codes(q { getSongsByLetter('S', 1000, 0, "ktv") }).toSet())
        val singer = data.first { it.isKtv }.singer
        // A lowercase artist name matches the singer exactly, ignoring case.
        assertEquals(codes(data.filter { it.singer == singer }).toSet(), codes(q { getSongsByArtist(singer.lowercase()) }).toSet())
        assertEquals(codes(data.filter { it.style == "OPM" }).toSet(), codes(q { getSongsByGenre("opm") }).toSet())

        // toggleFavorite returns true when the song becomes a favourite and false when it is
        // removed; for unknown code 99 it also returns false.
        assertTrue(q { toggleFavorite(morning.code) })
        assertEquals(listOf(morning.code), codes(q { getFavoriteSongs() }))
        assertFalse(q { toggleFavorite(morning.code) })
        assertTrue(q { getFavoriteSongs() }.isEmpty())
        assertFalse(q { toggleFavorite(99) })
        q { addSongToHistory(10001, "A", "B", 80); Thread.sleep(5); addSongToHistory(10002, "C", "D", 90) }
        // History lists the newest entry first: 10002 was added 5 ms after 10001.
        assertEquals(listOf(10002, 10001), q { getSongHistory() }.map { it.code })
    }

    @Test fun songbookFavouritesLoadPageAfterPage() {
        // get() without setup() skips the lifecycle, so db is assigned by hand for loadSongBatch.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get().apply { db = KaraokeDatabase.getInstance(getApplication()) }
        q { insertBatchSongs((1..5).map { Song(96000 + it, "FAV $it", "X", "$it.mid", "mid", 1L) }); (1..5).forEach { toggleFavorite(96000 + it) } }
        // loadSongBatch takes its state as Ref holders and updates them in place, so each call
        // picks up where the last one left off.
        val adapter = Ref.ObjectRef<SongAdapter>().apply { element = SongAdapter(emptyList(), {}, {}) }
        val offset = Ref.IntRef()
        val more = Ref.BooleanRef().apply { element = true }
        fun tv() = TextView(activity)
        // With a page size of 2, five favourites take three calls (2, 2, 1). The first call
        // resets, and later calls run only while more is still true.
        for (reset in listOf(true, false, false, false)) if (more.element) runBlocking {
            loadSongBatch(Ref.ObjectRef<String>().apply { element = "favorites" }, activity, 2, offset, Ref.ObjectRef(), Ref.ObjectRef(),
                Ref.ObjectRef<String>().apply { element = "" }, Ref.ObjectRef(), reset, adapter, more, Ref.BooleanRef(), tv(), tv(), Ref.IntRef(), tv())
        }
        // All five favourites end up in the adapter in code order, with none repeated across
        // pages.
        assertEquals((96001..96005).toList(), codes(adapter.element.getItems()))
    }

    /** A server of its own for the rules; returns its base URL. */
    private fun serve(reply: (HttpExchange) -> Pair<Int, String>): String {
        // Port 0 lets the system pick a free port, and the base URL reads the port back.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            synchronized(asked) { asked += ex.requestURI.toString() }
            val (code, body) = reply(ex)
            // A length of -1 sends no body; otherwise the char count is used as the byte count,
            // which holds for the ASCII bodies used here.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        s.start(); servers += s
        return "http://127.0.0.1:${s.address.port}"
    }
    /**
     * Each run clears asked, syncs songs into filesDir/s and returns the number of songs added.
     */
    private fun sync(url: String) = runBlocking { asked.clear(); SongSyncManager.syncNewSongs(getApplication(), url, File(getApplication().filesDir, "s")) }

    @Test fun songSyncPagesFromTheHighestCodeAndStops() {
        val base = SongSyncManager.FACTORY_BLOB_MAX_CODE
        var max = base + 450
        val url = serve { ex ->
            val last = ex.requestURI.query.substringAfter("last_code=").toInt()
            // Each reply holds up to 200 codes after last_code, without going past max.
            val songs = (last + 1..minOf(last + 200, max)).joinToString(",") { """{"code":$it,"title":"T","filename":"$it.mid"}""" }
            200 to """{"status":"success","has_updates":${songs.isNotEmpty()},"server_max_code":$max,"songs":[$songs]}"""
        }
        // With max at base+450, requests from base, base+200 and base+400 bring 200+200+50 songs.
        // No fourth request is made once server_max_code is reached.
        assertEquals(450, sync(url))
        assertEquals(listOf(base, base + 200, base + 400).map { "/api/app/songs/updates?last_code=$it" }, asked)
        // getMaxSongCodeCapped(99999) returns the highest stored code no greater than 99999.
        assertEquals(base + 450, q { getMaxSongCodeCapped(99999) })
        assertEquals(0, sync(url))
        // A repeat run asks once, from the stored maximum, and adds nothing.
        assertEquals(listOf("/api/app/songs/updates?last_code=${base + 450}"), asked)
        max = 99999
        // Once the server has many more songs, one run makes 20 requests of 200 songs each, 4000
        // in all, and stops.
        assertEquals(20 * 200, sync(url))
        assertEquals(20, asked.size)

        // A 500 reply and a non-JSON body each add nothing, without throwing.
        assertEquals(0, sync(serve { 500 to "" }))
        assertEquals(0, sync(serve { 200 to "<html>" }))
        max = q { getMaxSongCodeCapped(99999) } + 5
        // With max 5 above the stored maximum, the next run adds exactly those 5.
        assertEquals(5, sync(url))
    }

    @Test fun localSongWithoutACodeLeavesTheCloudCodesToTheSync() {
        val base = SongSyncManager.FACTORY_BLOB_MAX_CODE
        // A local file whose name has no code sits in the songs directory that sync() passes.
        File(getApplication().filesDir, "s").apply { mkdirs() }.resolve("HOME TUNE.mid").writeBytes(ByteArray(64) { 1 })
        val url = serve { ex ->
            val last = ex.requestURI.query.substringAfter("last_code=").toInt()
            val songs = (last + 1..base + 2).joinToString(",") { """{"code":$it,"title":"CLOUD","filename":"$it.mid"}""" }
            200 to """{"status":"success","has_updates":${songs.isNotEmpty()},"server_max_code":${base + 2},"songs":[$songs]}"""
        }
        // The count of 3 covers the two cloud songs and the local file.
        assertEquals(3, sync(url))
        // The cloud codes base+1 and base+2 keep their cloud titles, so the local file's code does
        // not collide with them.
        assertEquals(listOf("CLOUD", "CLOUD"), (1..2).map { q { getSongByCode(base + it) }?.title })
        assertEquals("HOME TUNE", q { searchSongs("home tune") }.single().title)
    }

    @Test fun newerLargerDatabaseFileIsTakenUpWhileTheHelperIsOpen() {
        // This first query opens the helper before the file below exists.
        assertNull(q { getSongByCode(42) })
        val file = File(getApplication().getExternalFilesDir(null) ?: getApplication().filesDir, "karaoke_songs.db")
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { d ->
            d.execSQL("CREATE TABLE songs (code INTEGER PRIMARY KEY, title TEXT, singer TEXT, filename TEXT, ext TEXT, size INTEGER, is_favorite INTEGER, play_count INTEGER)")
            d.execSQL("INSERT INTO songs VALUES (42, 'FROM FILE', 'X', '42.mid', 'mid', 1, 0, 0)")
            d.execSQL("CREATE TABLE pad (b BLOB)")
            // A 1,100,000-byte blob makes the file larger.
            d.execSQL("INSERT INTO pad VALUES (zeroblob(1100000))")
        }
        // A modified time 60 s in the future makes the file newer, and the next query reads from
        // it.
        file.setLastModified(System.currentTimeMillis() + 60_000)
        assertEquals("FROM FILE", q { getSongByCode(42) }?.title)
    }

    @Test fun generalFavouritesGenreListsTheSongsItCounts() {
        q { insertBatchSongs(listOf(Song(1, "MORNING SUN", "X", "1.mid", "mid", 1L), Song(2, "ROCK LOVE", "X", "2.mid", "mid", 1L))) }
        // Only MORNING SUN is counted under GENERAL FAVORITES; ROCK LOVE is left out.
        assertEquals(1, q { getGenresGrouped() }.toMap()["GENERAL FAVORITES"])
        // The genre's song list holds the same song that its count covers.
        assertEquals(listOf(1), codes(q { getSongsByGenre("GENERAL FAVORITES") }))
    }

    @Test fun songFileDownloadGoesThroughATempFileAndKeepsTheOldFileOnFailure() {
        // /ok sends "new", /empty sends a 200 with no body, and any other path gets a 404.
        val url = serve { ex -> when (ex.requestURI.path) { "/ok" -> 200 to "new"; "/empty" -> 200 to ""; else -> 404 to "none" } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val dest = File(getApplication().filesDir, "1.mid").apply { writeText("old") }
        // The download writes into dest's path with ".tmp" added before it touches dest.
        val tmp = File("$dest.tmp")
        assertFalse(activity.downloadSingleSongFile("$url/missing", dest))
        // A 404 returns false and leaves no temp file.
        assertFalse(tmp.exists())
        assertFalse(activity.downloadSingleSongFile("$url/empty", dest))
        // An empty 200 also returns false and keeps the old content.
        assertEquals("old", dest.readText())
        assertTrue(activity.downloadSingleSongFile("$url/ok", dest))
        assertEquals("new", dest.readText())
        // A successful download replaces dest's content and removes the temp file.
        assertFalse(tmp.exists())
    }
}

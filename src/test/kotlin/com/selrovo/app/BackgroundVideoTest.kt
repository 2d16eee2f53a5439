/*
 * Robolectric tests that drive MainActivity's background player through its real buttons and
 * dialogs: folder videos, the video manager's list, download, delete and import, live TV with and
 * without a server, and MTV songs in the song queue. Each test copies clips into the app's
 * external files folder, starts the local server and the activity, then clicks views and advances
 * the paused main looper. The guard ProxySelector is installed before each test and removed after
 * it. Every connection it turns away is kept in refused, so tests can check which hosts were
 * tried.
 */
package com.selrovo.app

import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.data.*
import java.io.*
import java.net.*
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.*

/**
 * The background player: BGV folder and manager, live TV, MTV. [guard] refuses, before a socket opens, any
 * connection to a host the JVM hosts file does not send to the stand-in (as the live TV LAN candidates).
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundVideoTest {
    // The clips that tests copy into the app come from the media folder under the standin.dir
    // property.
    private val media = File(System.getProperty("standin.dir"), "media")
    private val ext get() = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
    // Every whitespace-separated token of the hosts-file lines that start with 127., addresses and
    // names alike, so any host name mapped to loopback there passes the guard.
    private val local = File(System.getProperty("jdk.net.hosts.file")).readLines().filter { it.startsWith("127.") }
        .flatMap { it.split(Regex("\\s+")) }.toSet()
    // Synchronized because select can be called from the app's background network threads.
    private val refused: MutableList<URI> = Collections.synchronizedList(mutableListOf())
    private var liveTvDown = false
    private val before = ProxySelector.getDefault()
    private val guard = object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> {
            // Local hosts connect directly. While liveTvDown is set, the live TV path is turned
            // away too, so its requests fail as if no server answered.
            if (uri.host in local && !(liveTvDown && uri.path == "/api/app/livetv")) return listOf(Proxy.NO_PROXY)
            refused += uri
            // Throwing from select stops the connection; the URI is recorded first, so tests can
            // list what was tried.
            throw IllegalArgumentException("refused: $uri")
        }
        override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
    }
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()
    private val b get() = a.binding
    private val player get() = b.playerViewBackground.player!!
    // File URIs come back as a bare path to compare with File.path, streams as the whole URI
    // string, and null when nothing is loaded.
    private val playing get() = player.currentMediaItem?.localConfiguration?.uri?.let { if (it.scheme == "file") it.path else "$it" }

    // The queue is cleared both before and after, so no test inherits songs reserved by another.
    @Before fun guard() { ProxySelector.setDefault(guard); SongQueueManager.clear() }
    // Only a started activity is torn down; tests that fail before start() still restore the
    // default selector.
    @After fun stop() { if (::c.isInitialized) c.pause().stop().destroy(); ProxySelector.setDefault(before); SongQueueManager.clear() }

    // The server is started before the activity so that the app's requests at startup reach it;
    // setup() takes the activity through create, start and resume.
    private fun start() { standin.StandInServer.ensureStarted(); c = Robolectric.buildActivity(MainActivity::class.java).setup(); idle() }
    // copyTo creates the missing bgv subfolders and fails if the target already exists.
    private fun put(clip: String, path: String) = File(media, clip).copyTo(File(ext, path))
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Polls in real time, sleeping 50 ms and advancing the looper 50 ms per pass, so both
        // background threads and posted main-thread work move on; it gives up after 20 seconds,
        // naming the label.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(50); idle(50) }
    }
    /** A dialog by a view it holds (the app's update check may open its own at any time). */
    private fun shown(id: Int) = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }
    // A hidden TextView reads as an empty string, so assertions see only what the user would see.
    private fun View.t(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) "${it.text}" else "" }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /** A dialog list's rows as its adapter binds them. */
    private fun Dialog.rows(id: Int) = findViewById<RecyclerView>(id).let { rv ->
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView }
    }
    /** A video as the system picker hands it back. */
    private fun picked(name: String, bytes: File) = Uri.parse("content://picker/" + name.hashCode()).also { uri ->
        shadowOf(a.contentResolver).apply { registerInputStream(uri, bytes.inputStream()) }.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(column: String) = 0
            override fun getString(column: Int) = name
            override fun close() {}
        })
    }

    @Test fun bgvFolderPlaysMutedLoopingAndLongPressSkips() {
        // outside.mp4 sits outside the bgv folder, so only the two files under bgv are found.
        put("bgv-dance.mp4", "bgv/3D/a.mp4"); put("bgv-nature.mp4", "bgv/Nature/b.mp4"); put("song-mtv.mp4", "outside.mp4")
        start()
        val files = a.bgManager.getVideoFiles()
        assertEquals(setOf("a.mp4", "b.mp4"), files.map { it.name }.toSet())
        // The first file starts muted, at volume 0, and repeats itself.
        assertEquals(listOf(files[0].path, 0f, Player.REPEAT_MODE_ONE), listOf(playing, player.volume, player.repeatMode))
        waitFor("playing") { player.isPlaying }
        // A long press moves to the next file and says so in a toast.
        b.btnControlBgVideo.performLongClick(); idle()
        assertEquals(files[1].path, playing)
        assertEquals("Nalipat ang background: ${files[1].name}", getTextOfLatestToast())
    }

    @Test fun bgvManagerListsFiltersPlaysDownloadsDeletesAndImports() {
        put("bgv-motion.mp4", "bgv/Motion/motion1.mp4"); put("bgv-nature.mp4", "bgv/Custom/my_clip.mp4")
        // tiny.mp4 is 1000 bytes, under the size limit, so it is listed but not counted as
        // installed.
        put("bgv-dance.mp4", "bgv/Extra/party_mix.mp4"); File(ext, "bgv/Custom/tiny.mp4").writeBytes(ByteArray(1000))
        start()
        b.btnControlBgVideo.performClick(); idle()
        val d = shown(R.id.rvBgvVideos)
        fun rows() = d.rows(R.id.rvBgvVideos)
        fun row(file: String) = rows().single { it.t(R.id.tvBgvDetails).endsWith(" • $file") }
        fun badges() = rows().associate { it.t(R.id.tvBgvDetails).substringAfterLast(" ") to it.t(R.id.tvBgvBadge) }.filterValues { it != "" }
        val root = d.window!!.decorView
        fun head() = listOf(root.t(R.id.tvCurrentActiveBgv), root.t(R.id.tvBgvSummary).substringBefore(" "))
        // the catalogue once, with the files on disk not in it as Custom (any folder), installed past 100 kB
        val all = rows().map { it.t(R.id.tvBgvDetails) }
        assertEquals(1, all.count { it.endsWith("motion1.mp4") })
        assertEquals(listOf("my_clip.mp4", "party_mix.mp4", "tiny.mp4"), all.filter { it.startsWith("Custom") }.map { it.substringAfterLast(" ") }.sorted())
        val active = a.bgManager.getCurrentVideoFile()!!.name
        // The header shows the active file and a count of 3, the three installed files.
        assertEquals(listOf(active, "3"), head())
        // Only installed files carry a badge; tiny.mp4 has none.
        assertEquals(setOf("motion1.mp4", "my_clip.mp4", "party_mix.mp4"), badges().keys)
        assertEquals("ACTIVE", badges()[active])
        // Each filter shows only its category and turns its own button black; the All filter runs
        // last and restores the full list for the steps below.
        for ((id, cat) in listOf(R.id.btnFilter3D to "3D Dancers", R.id.btnFilterCustom to "Custom Imported", R.id.btnFilterAll to "")) {
            root.click(id)
            assertEquals(all.filter { it.startsWith(cat) }, rows().map { it.t(R.id.tvBgvDetails) })
            assertEquals(Color.BLACK, root.findViewById<TextView>(id).currentTextColor)
        }
        // choosing a downloaded video plays it
        val other = badges().filterValues { it == "INSTALLED" }.keys.first { row(it).t(R.id.btnBgvDelete) != "" }
        row(other).performClick()
        assertEquals(listOf(other, "3", other), head() + File(playing!!).name)
        // download, with progress; kept and played
        row("Sayaw1.mp4").click(R.id.btnBgvDownload)
        fun progress() = root.findViewById<View>(R.id.layoutBgvProgress).visibility == View.VISIBLE
        assertTrue(progress())
        waitFor("download") { playing == File(ext, "bgv/3D/Sayaw1.mp4").path }
        assertEquals(listOf(false, true), listOf(progress(), root.t(R.id.tvBgvProgressBytes).endsWith("(100%)")))
        assertEquals(listOf("Sayaw1.mp4", "4", "ACTIVE"), head() + badges()["Sayaw1.mp4"])
        // delete asks first, then removes the file and reloads the player
        row(other).click(R.id.btnBgvDelete)
        // The confirmation is found by its positive button text, since other dialogs may be
        // showing.
        val ask = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.getButton(BUTTON_POSITIVE)?.text == "Burahin" }
        fun onDisk() = File(ext, "bgv").walk().any { it.name == other }
        assertTrue(onDisk())
        ask.getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf(false, false), listOf(onDisk(), a.bgManager.getVideoFiles().any { it.name == other }))
        assertEquals("3", head()[1])
        // import: the system picker, then a copy under a clean name in bgv/Custom that plays and shows under Custom
        fun import(name: String, bytes: File) {
            root.click(R.id.btnImportCustomBgv)
            val pick = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(listOf(Intent.ACTION_GET_CONTENT, "video/*"), listOf(pick.action, pick.type))
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked(name, bytes)))
        }
        import("My Clip (2)", File(media, "bgv-dance.mp4"))
        // "My Clip (2)" becomes My_Clip_2.mp4: the space becomes an underscore, the parentheses go
        // and the extension is added.
        val imported = File(ext, "bgv/Custom/My_Clip_2.mp4").path
        waitFor("import") { playing == imported }
        assertEquals(listOf("My_Clip_2.mp4", "4", "ACTIVE"), head() + badges()["My_Clip_2.mp4"])
        // After an import every row shown is Custom, so the list is left filtered to that
        // category.
        assertTrue(rows().all { it.t(R.id.tvBgvDetails).startsWith("Custom") })
        // 50,000 bytes or less is no video
        import("small.mkv", File.createTempFile("small", ".mkv").apply { writeBytes(ByteArray(50_000)) })
        waitFor("refused") { getTextOfLatestToast() == "Hindi wastong video file o walang laman." }
        // The refused import leaves the previous video playing.
        assertEquals(imported, playing)
    }

    @Test fun downloadKeepsOnlyFilesPastTheSizeCheck() {
        start()
        var completed = 0
        fun download(url: String): File {
            val item = BgvItem("t", "T", "3D", "t.mp4", 0, "3D/t.mp4", url)
            // The download runs on the IO dispatcher, and waitFor advances the main looper so that
            // its toasts are posted.
            val job = a.lifecycleScope.launch(Dispatchers.IO) {
                a.downloadSingleBgvFile(item, File(ext, "bgv"), ProgressBar(a), TextView(a), null, View(a)) { completed++ }
            }
            waitFor(url) { job.isCompleted }; idle()
            return item.getLocalFile(File(ext, "bgv"))
        }
        // This URL answers with the small manifest JSON, so the size check throws the file away:
        // neither t.mp4 nor its .part file remains.
        val small = download("https://bgv-files.example/api/app/manifest")
        assertEquals(listOf(false, false), listOf(small.exists(), File(small.path + ".part").exists()))
        assertEquals("\u274c Download Failed. Check network.", getTextOfLatestToast())
        assertFalse(download("https://bgv-files.example/bgv/3D/none.mp4").exists())
        assertTrue(showedToast("Bigo ang pag-download: https://bgv-files.example/bgv/3D/none.mp4"))
        // The completion callback never ran for either failure.
        assertEquals(0, completed)
    }

    // Waits until the loading label hides, that is, until the channel list has loaded.
    private fun liveTv() = shown(R.id.rvLiveTvChannels).also { d -> waitFor("channels") { d.findViewById<View>(R.id.tvLiveTvLoading).visibility == View.GONE } }
    private fun Dialog.chips() = findViewById<LinearLayout>(R.id.layoutCategoryChips).let { l -> (0 until l.childCount).map { "${(l.getChildAt(it) as TextView).text}" } }
    private fun Dialog.chip(name: String) = findViewById<LinearLayout>(R.id.layoutCategoryChips).getChildAt(chips().indexOf(name)).performClick()
    private fun Dialog.channels() = rows(R.id.rvLiveTvChannels).map { it.t(R.id.tvChannelName) }

    @Test fun liveTvListsServerChannelsFiltersByCategoryAndPlaysTheChosenOne() {
        // The expected list is read straight from the server, so the test follows whatever
        // channels it serves.
        val server = JSONObject(URL("https://karaoke.example/api/app/livetv").readText())
        fun list(key: String) = server.getJSONArray(key).let { arr -> (0 until arr.length()).map { arr.get(it) } }
        val channels = list("channels").map { it as JSONObject }
        val news = channels.filter { it.getString("category") == "News" }
        start()
        b.btnControlLiveTv.performClick(); idle()
        val d = liveTv()
        assertEquals(channels.map { it.getString("name") }, d.channels())
        // Lahat comes first, then the server's categories in order.
        assertEquals(listOf("Lahat") + list("categories"), d.chips())
        d.chip("News")
        assertEquals(news.map { it.getString("name") }, d.channels())
        d.rows(R.id.rvLiveTvChannels)[0].click(R.id.layoutChannelCard); idle()
        // A channel plays unmuted and without repeat, with the player in MTV mode.
        assertEquals(listOf(news[0].getString("stream_url"), 1f, Player.REPEAT_MODE_OFF, true), listOf(playing, player.volume, player.repeatMode, a.bgManager.isMtv()))
        assertEquals(listOf(View.VISIBLE, false), listOf(d.rows(R.id.rvLiveTvChannels)[0].findViewById<View>(R.id.tvPlayingBadge).visibility, d.isShowing))
        waitFor("stream") { player.isPlaying }
        // the song panel's menu opens it too
        b.btnMainFilterDropdown.performClick(); idle()
        // The song panel's dropdown is a popup list, and its Live TV entry is found by its text.
        val menu = shadowOf(a.application).latestPopupWindow.contentView as ListView
        val item = (0 until menu.adapter.count).single { "${menu.adapter.getItem(it)}".contains("Live TV") }
        menu.performItemClick(null, item, menu.adapter.getItemId(item)); idle()
        assertEquals(channels.size, liveTv().channels().size)
        // No request went to a host outside the hosts file's loopback names.
        assertTrue("$refused", refused.isEmpty())
    }

    @Test fun liveTvFallsBackToItsOwnChannelsWhenNoServerAnswers() {
        liveTvDown = true
        start()
        b.btnControlLiveTv.performClick(); idle()
        val d = liveTv()
        val tried = refused.filter { it.path == "/api/app/livetv" }.map { "${it.scheme}://${it.authority}" }
        // Three candidate servers were tried in this order, and five requests were refused in all.
        assertEquals(listOf("https://karaoke.example", "http://10.0.2.2:8000", "http://10.0.2.2", 5), tried.take(3) + tried.size)
        val all = d.channels()
        // With no server, four built-in channels are shown.
        assertEquals(4, all.size)
        // Each category chip shows only its own channels, and together the categories hold every
        // channel exactly once.
        val shown = d.chips().drop(1).map { cat ->
            d.chip(cat)
            assertTrue(d.rows(R.id.rvLiveTvChannels).all { it.t(R.id.tvChannelCategory) == cat })
            d.channels()
        }
        assertEquals(all.sorted(), shown.flatten().sorted())
    }

    @Test fun mtvSongsUseTheSamePlayerAndOverlayAndMoveOn() {
        start()
        val songs = a.songsFolder!!
        File(media, "song-mtv.mp4").copyTo(File(songs, "100001.mp4"))
        // 100002 is not a real video, so its playback fails.
        File(songs, "100002.mp4").writeText("not a video")
        File(media, "song-ktv.mp4").copyTo(File(songs, "200001.mp4"))
        listOf(100001 to "MTV", 100002 to "MTV", 200001 to "KTV").forEach { (code, style) ->
            SongQueueManager.reserve(Song(code, "SONG $code", "SINGER", "$code.mp4", "mp4", 0, style = style))
        }
        b.btnControlNext.performClick()
        // The loading overlay shows until the player is ready.
        assertEquals(View.VISIBLE, b.layoutVideoLoading.visibility)
        assertEquals(listOf(File(songs, "100001.mp4").path, 1f, Player.REPEAT_MODE_OFF), listOf(playing, player.volume, player.repeatMode))
        waitFor("ready") { player.isPlaying }
        assertEquals(View.GONE, b.layoutVideoLoading.visibility)
        // Seeks to 200 ms before the end so that the first song finishes on its own.
        a.bgManager.seekTo(a.bgManager.getDuration() - 200)
        // 100001 ends, 100002 fails, then 200001
        waitFor("the song after the failed one") { playing == File(songs, "200001.mp4").path }
        // The failed song is reported in a toast, and the queue moves on.
        assertTrue(getTextOfLatestToast().startsWith("\u26a0\ufe0f Error sa stream: "))
        waitFor("ktv") { player.isPlaying }
        // A cinema intent that arrives while a song plays shows the loading overlay and pauses the
        // player.
        c.newIntent(Intent().putExtra("EXTRA_MODE", "CINEMA").putExtra("EXTRA_MOVIE_TITLE", "A Movie")); idle()
        assertEquals(listOf(View.VISIBLE, false), listOf(b.layoutVideoLoading.visibility, player.playWhenReady))
    }
}

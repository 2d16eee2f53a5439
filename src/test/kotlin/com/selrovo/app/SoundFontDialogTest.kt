/*
 * Robolectric tests of MainActivity's SoundFont dialog. openDialog() resets the database
 * singleton, can write the server's song database file, builds the activity, lets the test place
 * font files and preferences, presses the SoundFont button and waits for the list to load. rows()
 * lays the list out at a fixed size so every row is bound, then maps each row by its font name;
 * badge() reads a row's visible badge. The download tests call downloadSoundFont directly against
 * a local HttpServer that gives a scripted answer to each request and records the Range headers it
 * receives.
 */
package com.selrovo.app

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.SoundFontItem
import com.sun.net.httpserver.HttpServer
import com.un4seen.bass.BASSMIDI
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 8: the SoundFont dialog as the karaoke screen's SoundFont button opens it. */
@RunWith(RobolectricTestRunner::class)
class SoundFontDialogTest {

    /**
     * Drains the main looper before each check and sleeps 50 ms between checks; after 20 s of real
     * time it throws.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * StandInServer is started before the given path is read.
     */
    private fun fetch(path: String): ByteArray {
        standin.StandInServer.ensureStarted()
        return URL("https://soundfont-host.example$path").readBytes()
    }
    /**
     * Parses the "soundfonts" array into SoundFontItem objects, keeping the server's order.
     */
    private fun serverFonts() = JSONObject(String(fetch("/api/app/soundfonts"))).getJSONArray("soundfonts")
        .let { a -> (0 until a.length()).map { SoundFontItem.fromJson(a.getJSONObject(it)) } }
    /**
     * Only the path of the download URL is used, fetched through fetch().
     */
    private fun bytesOf(sf: SoundFontItem) = fetch(URL(sf.downloadUrl).path)
    /**
     * The fonts live in "sound" under external files, falling back to filesDir, and the directory
     * is created when missing.
     */
    private fun soundDir(a: MainActivity) = File(a.getExternalFilesDir(null) ?: a.filesDir, "sound").apply { mkdirs() }
    private var main: ActivityController<MainActivity>? = null
    @After fun stopMain() { main?.destroy() } // frees the remote server's ports for later tests

    /**
     * The dialog records the active font's name, filename and size in this preferences file.
     */
    private fun prefs(a: MainActivity) = a.getSharedPreferences("karaoke_settings", Context.MODE_PRIVATE)

    /**
     * Starts the karaoke screen (with the server's song database, as the splash screen leaves it, when
     * [database]), lets [prepare] set files and preferences, presses SoundFont and waits for the list.
     */
    private fun openDialog(database: Boolean = false, prepare: (MainActivity) -> Unit = {}): Pair<MainActivity, Dialog> {
        standin.StandInServer.ensureStarted()
        KaraokeDatabase.resetInstance()
        val app = RuntimeEnvironment.getApplication()
        // The database file has to be written before the activity is built, so the helper opens
        // it.
        if (database) File(app.getExternalFilesDir(null) ?: app.filesDir, "karaoke_songs.db").writeBytes(fetch("/api/app/download/database"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()
        prepare(a)
        a.findViewById<View>(R.id.btnControlSoundFont).performClick()
        // The SoundFont button's dialog is the newest dialog.
        val d = ShadowDialog.getLatestDialog()
        // The list is ready once its adapter is set and the loading bar is gone.
        waitFor("the list") {
            d.findViewById<RecyclerView>(R.id.rvSoundFonts).adapter != null &&
                d.findViewById<View>(R.id.pbLoadingSoundFonts).visibility == View.GONE
        }
        return a to d
    }

    /** The list's rows by name, laid out as the dialog shows them. */
    private fun rows(d: Dialog): Map<String, View> {
        val rv = d.findViewById<RecyclerView>(R.id.rvSoundFonts)
        // Exact specs of 1000 by 8000 px make the RecyclerView lay out enough children for every
        // row to be present.
        rv.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 8000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.tvSoundFontName).text.toString() }
    }

    /**
     * Returns "" when the badge is hidden; row!! fails when no row has that name.
     */
    private fun badge(row: View?) = row!!.findViewById<TextView>(R.id.tvSoundFontBadge).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    private fun applyButton(d: Dialog) = d.findViewById<Button>(R.id.btnApplySoundFont)
    /**
     * These three buttons are disabled during a download and enabled again when it fails.
     */
    private val buttons = listOf(R.id.btnApplySoundFont, R.id.btnCancelSoundFont, R.id.btnCloseSoundFont)

    /** The database's soundfonts table fills the list while the server's list cannot be had (the other tests get it from the server). */
    @Test
    fun listShowsTheDatabaseFontsMarksActiveAndInstalledAndLabelsApply() {
        val fonts = serverFonts()
        // Needs at least four server fonts: index 2 is active, index 3 is only on disk and index 1
        // is neither.
        val (active, onDisk, missing) = Triple(fonts[2], fonts[3], fonts[1])
        val default = fonts.first { it.isDefault }
        val files = listOf(active, onDisk).associateWith { bytesOf(it) }
        // With the list request blocked, the dialog falls back to the database's soundfonts table;
        // the property is cleared in finally so later tests can reach the list.
        System.setProperty("standin.drop", "/api/app/soundfonts")
        try {
            val (_, d) = openDialog(database = true) { a ->
                for ((sf, bytes) in files) File(soundDir(a), sf.getLocalFilename()).writeBytes(bytes)
                prefs(a).edit().putString("active_soundfont_name", active.name)
                    .putString("active_soundfont_filename", active.getLocalFilename()).commit()
            }
            var rows = rows(d)
            // The database table lists the fonts in the same order as the server.
            assertEquals(fonts.map { it.name }, rows.keys.toList())
            assertEquals(active.name, d.findViewById<TextView>(R.id.tvCurrentActiveSf).text.toString())
            assertEquals("ACTIVE", badge(rows[active.name]))
            assertEquals("INSTALLED", badge(rows[onDisk.name]))
            assertEquals("DEFAULT", badge(rows[default.name]))
            assertEquals("", badge(rows[missing.name]))
            // The active font is preselected and on disk: Apply; a font not on disk must be downloaded first.
            assertEquals("APPLY", applyButton(d).text.toString())
            rows[missing.name]!!.performClick()
            // A font that is not on disk turns the button into UPDATE.
            assertEquals("UPDATE", applyButton(d).text.toString())
            // Rows are read again after the click because rebinding may replace their views.
            rows = rows(d)
            assertTrue(rows[missing.name]!!.findViewById<RadioButton>(R.id.rbSoundFontSelected).isChecked)
            rows[onDisk.name]!!.performClick()
            assertEquals("APPLY", applyButton(d).text.toString())
        } finally {
            System.clearProperty("standin.drop")
        }
    }

    @Test
    fun updateDownloadsShowsProgressKeepsTheFileAndAppliesIt() {
        // Font 1 is not on disk, so Apply reads UPDATE and downloads it.
        val sf = serverFonts()[1]
        val (a, d) = openDialog()
        val target = File(soundDir(a), sf.getLocalFilename())
        assertFalse(target.exists())
        rows(d)[sf.name]!!.performClick()
        assertEquals("UPDATE", applyButton(d).text.toString())
        applyButton(d).performClick()
        // Right after the press, the progress area is visible and every button is disabled.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.layoutSfProgress).visibility)
        for (id in buttons) assertFalse(d.findViewById<Button>(id).isEnabled)
        waitFor("the download to be applied") { !d.isShowing }
        assertArrayEquals(bytesOf(sf), target.readBytes())
        // No ".part" file may remain once the download has been renamed into place.
        assertFalse(File(soundDir(a), target.name + ".part").exists())
        assertEquals(100, d.findViewById<ProgressBar>(R.id.pbSfDownload).progress)
        assertEquals("100%", d.findViewById<TextView>(R.id.tvSfDownloadProgressPercent).text.toString())
        // After a finished download the font is also applied and saved as active.
        assertEquals(sf.name, prefs(a).getString("active_soundfont_name", null))
        assertEquals(target.name, prefs(a).getString("active_soundfont_filename", null))
    }

    @Test
    fun applyReloadsTheFontSavesItClosesTheDialogAndTheNextSongUsesIt() {
        val sf = serverFonts()[2]
        lateinit var file: File
        // The font file is placed before the dialog opens, so the font counts as installed.
        val (a, d) = openDialog { a -> file = File(soundDir(a), sf.getLocalFilename()).apply { writeBytes(bytesOf(sf)) } }
        rows(d)[sf.name]!!.performClick()
        assertEquals("APPLY", applyButton(d).text.toString())
        applyButton(d).performClick()
        waitFor("the dialog to close") { !d.isShowing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains(sf.name))
        // The HUD's singer line names the applied font.
        assertEquals("SoundFont: " + sf.name, a.findViewById<TextView>(R.id.tvHudSongSinger).text.toString())
        assertEquals(sf.name, prefs(a).getString("active_soundfont_name", null))
        assertEquals(file.name, prefs(a).getString("active_soundfont_filename", null))
        // The stored size equals the file's length.
        assertEquals(file.length(), prefs(a).getLong("active_soundfont_size", 0))
        // The player's loaded font (set on the next song's stream) is this file, and a player made
        // at the next start finds it through the preferences.
        val handle = KaraokePlayer::class.java.getDeclaredField("soundFontHandle").apply { isAccessible = true }.getInt(a.player)
        // BASSMIDI's static fonts map, as the tests see it, ties each font handle to the path it
        // was loaded from.
        val loaded = BASSMIDI::class.java.getDeclaredField("fonts").apply { isAccessible = true }.get(null) as Map<*, *>
        assertEquals(file.absolutePath, loaded[handle])
        assertEquals(file, KaraokePlayer(a).getActiveSoundFontFile())
    }

    /**
     * Runs downloadSoundFont for a font whose download_url is a local server answering each request
     * with the next of [answers]; returns the Range headers it got, the dialog and the target file.
     */
    private fun download(full: ByteArray, vararg answers: String): Triple<List<String?>, Dialog, File> {
        // Records each request's Range header, or null when there is none; its position selects
        // the answer.
        val ranges = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sf") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            // Parses "bytes=N-" into N; a request without Range starts at 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // The index is taken under the lock, so two requests never get the same answer.
            when (answers[synchronized(ranges) { ranges.add(range); ranges.size - 1 }]) {
                "cut" -> { ex.sendResponseHeaders(200, full.size.toLong()); ex.responseBody.write(full, 0, 50_000); ex.responseBody.flush() }
                "rest" -> {
                    ex.responseHeaders.set("Content-Range", "bytes $from-${full.size - 1}/${full.size}")
                    ex.sendResponseHeaders(206, (full.size - from).toLong()); ex.responseBody.write(full, from, full.size - from)
                }
                "416" -> ex.sendResponseHeaders(416, -1)
                "small" -> { ex.sendResponseHeaders(200, 5000); ex.responseBody.write(full, 0, 5000) }
                else -> { ex.sendResponseHeaders(200, full.size.toLong()); ex.responseBody.write(full) }
            }
            // Closing after "cut" ends the response 50,000 bytes short of the length it announced.
            ex.close()
        }
        server.start()
        try {
            val (a, d) = openDialog()
            // The item's expected size is full.size and its download URL points at the local "/sf"
            // path.
            val sf = SoundFontItem(1, "Local Bank", "", "soundfont.sf2", full.size.toLong(), "", false, "http://localhost:${server.address.port}/sf")
            val dir = soundDir(a)
            val target = File(dir, sf.getLocalFilename())
            fun <T : View> v(id: Int): T = d.findViewById(id)
            // As the dialog's Update does before it starts the download.
            for (id in buttons) v<View>(id).isEnabled = false
            v<View>(R.id.layoutSfProgress).visibility = View.VISIBLE
            // Runs on IO, so the test thread stays free to idle the main looper in waitFor().
            a.lifecycleScope.launch(Dispatchers.IO) {
                downloadSoundFont(dir, target.name, sf, target, v(R.id.tvSfDownloadStatus), v(R.id.pbSfDownload), v(R.id.tvSfDownloadProgressPercent),
                    v(R.id.tvSfDownloadBytes), a, d, v(buttons[0]), v(buttons[1]), v(buttons[2]), v(R.id.layoutSfProgress))
            }
            // Success closes the dialog, and failure enables Apply again; either one ends the
            // wait.
            waitFor("the download to end") { !d.isShowing || applyButton(d).isEnabled }
            return Triple(synchronized(ranges) { ranges.toList() }, d, target)
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun brokenDownloadResumesFromWhereItStopped() {
        val full = bytesOf(serverFonts()[3])
        // The first request has no Range and gets 50,000 bytes before the cut. The second asks for
        // "bytes=50000-" and gets the rest as a 206, and the two parts make up the whole file.
        val (ranges, d, target) = download(full, "cut", "rest")
        assertEquals(listOf(null, "bytes=50000-"), ranges)
        assertFalse(d.isShowing)
        assertArrayEquals(full, target.readBytes())
    }

    @Test
    fun rangeNotSatisfiableDropsThePartAndDownloadsAfresh() {
        val full = bytesOf(serverFonts()[3])
        // A 416 on resume discards the partial file, so the third request has no Range and
        // downloads the whole file again.
        val (ranges, d, target) = download(full, "cut", "416", "full")
        assertEquals(listOf(null, "bytes=50000-", null), ranges)
        assertFalse(d.isShowing)
        assertArrayEquals(full, target.readBytes())
    }

    @Test
    fun downloadBelowTheSizeCheckIsNotKeptAndTheButtonsComeBack() {
        // 5000 bytes falls short of the item's size, so the file is not kept.
        val (_, d, target) = download(bytesOf(serverFonts()[3]), "small")
        assertTrue(d.isShowing)
        assertFalse(target.exists())
        // The failure toast text must match exactly.
        assertEquals("Bigo ang pag-download ng SoundFont.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, d.findViewById<View>(R.id.layoutSfProgress).visibility)
        // After the failure the progress area is hidden and all three buttons work again.
        for (id in buttons) assertTrue(d.findViewById<Button>(id).isEnabled)
    }
}

package com.selrovo.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: SplashDownloaderActivity against the stand-in server (standin.drop makes paths unreachable). */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Tests seed and check the app's files relative to this directory.
     */
    private val files get() = app.getExternalFilesDir(null)!!
    /**
     * Fetched once per test on first use; its "resources" object gives the expected song count and
     * video size, so the asserts follow whatever the server serves.
     */
    private val resources by lazy { JSONObject(String(get("/api/app/manifest"))).getJSONObject("resources") }

    @Before fun start() { standin.StandInServer.ensureStarted(); KaraokeDatabase.resetInstance() }

    @After fun reset() {
        listOf("standin.drop", "standin.latestVersionCode").forEach { System.clearProperty(it) }
        KaraokeDatabase.resetInstance()
    }

    /**
     * Reads a whole response body and throws if the path fails, so tests fetch reference bytes
     * before they set standin.drop.
     */
    private fun get(path: String) = URL("https://cloud-server.example$path").readBytes()
    private fun count() = runBlocking { KaraokeDatabase.getInstance(app).getTotalSongCount() }
    /**
     * Runs main-looper tasks due within the next 500 ms of looper time, then sleeps 20 ms of real
     * time so work on other threads can move on between rounds.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(20) }
    /**
     * A dismissed dialog counts as none.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    /** Starts the splash and idles until it starts an activity, [stop] holds or [seconds] pass. */
    private fun splash(seconds: Int = 60, stop: (SplashDownloaderActivity) -> Boolean = { false }): Pair<SplashDownloaderActivity, Intent?> {
        val splash = Robolectric.buildActivity(SplashDownloaderActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + seconds * 1000L
        // The stop condition is checked before each round and each round idles once; on timeout or
        // a true stop the pair carries null.
        while (System.currentTimeMillis() < end && !stop(splash)) {
            idle()
            shadowOf(splash).nextStartedActivity?.let { return splash to it }
        }
        return splash to null
    }

    private fun assertMain(intent: Intent?) = assertEquals(MainActivity::class.java.name, intent?.component?.className)

    @Test
    fun firstStartDownloadsEverythingResumingAPartAndOpensKaraoke() {
        val font = get("/api/app/download/soundfont/11")
        File(files, "sound").mkdirs()
        // Half the full font is left as a .part file; the final file must still equal the whole
        // download, byte for byte.
        File(files, "sound/soundfont.sf2.part").writeBytes(font.copyOf(font.size / 2))
        val (splash, next) = splash()
        assertMain(next)
        assertEquals(resources.getJSONObject("database").getInt("songs"), count())
        assertEquals("${count()} songs ready (On-Demand & Offline)", splash.binding.tvDetail.text.toString())
        assertTrue(app.getDatabasePath("karaoke_songs.db").exists())
        assertArrayEquals(font, File(files, "sound/soundfont.sf2").readBytes())
        assertEquals(resources.getJSONObject("default_bgv").getLong("size"), File(files, "bgv/motion1.mp4").length())
    }

    @Test
    fun failedDownloadsFallBackToTheDefaultSoundFontAndTheUnpackedVideoPackage() {
        val font = get("/api/app/download/soundfont")
        val pack = ZipInputStream(get("/api/app/download/bgv_package").inputStream())
        // The pattern drops only the numbered font and the default video, so the splash must get
        // the font from the plain /soundfont path and the video from the package; 120 s allows for
        // the failed attempts.
        System.setProperty("standin.drop", "/api/app/download/(soundfont/11|default_bgv)")
        assertMain(splash(120).second)
        assertArrayEquals(font, File(files, "sound/soundfont.sf2").readBytes())
        // Every package entry must appear unpacked under bgv/ with identical bytes, and the zip
        // itself must be gone.
        generateSequence { pack.nextEntry }.forEach { assertArrayEquals(it.name, pack.readBytes(), File(files, "bgv/" + it.name).readBytes()) }
        assertFalse(File(files, "bgv_package.zip").exists())
    }

    @Test
    fun offlineOpensKaraokeOnlyWithADatabase() {
        // Fetched while still online, and written into place only for the second run.
        val db = get("/api/app/download/database")
        val songs = resources.getJSONObject("database").getInt("songs")
        System.setProperty("standin.drop", ".*")
        // With every path dropped, the run stops as soon as the status shows the offline message.
        val (bare, none) = splash(20) { it.binding.tvStatus.text == "Cannot reach cloud server" }
        repeat(10) { idle() }
        // Ten more idle rounds give a late start the chance to appear; neither the loop's result
        // nor a later started activity may exist.
        assertNull(none ?: shadowOf(bare).nextStartedActivity)
        assertEquals("Server: Offline", bare.binding.tvServerStatus.text.toString())

        // A fresh singleton, so the second splash opens the file just written instead of the
        // database from the first run.
        KaraokeDatabase.resetInstance()
        File(files, "karaoke_songs.db").writeBytes(db)
        val (splash, next) = splash(20)
        assertMain(next)
        assertEquals("${count()} songs ready (Offline)", splash.binding.tvDetail.text.toString())
        assertEquals(songs, count())
    }

    @Test
    fun readySplashAsksForAnUpdateAndKaraokeAsksAgain() {
        File(files, "karaoke_songs.db").writeBytes(get("/api/app/download/database"))
        File(files, "sound").mkdirs()
        File(files, "sound/soundfont.sf2").writeBytes(get("/api/app/download/soundfont"))
        File(files, "bgv").mkdirs()
        File(files, "bgv/motion1.mp4").writeBytes(get("/api/app/download/default_bgv"))
        // All three resources are already present; with latest version code 0 the splash must open
        // karaoke without any dialog.
        System.setProperty("standin.latestVersionCode", "0")
        assertMain(splash().second)
        assertNull(dialog())

        System.setProperty("standin.latestVersionCode", "7")
        val update = JSONObject(String(get("/api/app/update?current_version=0")))
        // With code 7 the loop instead ends when a dialog shows, and no activity may have started
        // yet.
        val (splash, none) = splash { dialog() != null }
        assertNull(none)
        assertEquals("New App Update: v" + update.getString("latest_version_name"), shadowOf(dialog()).title)
        val first = dialog()!!
        // Pressing the negative button lets the splash go on to MainActivity.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val next = shadowOf(splash).nextStartedActivity
        assertMain(next)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // Up to 20 idle rounds, stopping once a dialog shows.
        repeat(20) { if (dialog() == null) idle() }
        assertEquals(update.getString("release_notes"), shadowOf(dialog()).message)
        // MainActivity must show its own dialog, not the splash's one.
        assertFalse(dialog() === first)
        main.destroy()
    }

    @Test
    fun indexFileIsImportedIntoTheDatabase() {
        val langs = listOf("ENGLISH", "TAGALOG")
        val singers = listOf("LUNA FIELDS", "MARA VELL")
        val out = ByteArrayOutputStream()
        // A 64-byte little-endian header holding the int 64 at offset 52; the records follow it.
        out.write(ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(52, 64).array())
        // A record is a tag byte, a length byte equal to the body size plus 2, then the body; the
        // length is written as one byte.
        fun record(tag: Int, body: ByteArray) { out.write(tag); out.write(2 + body.size); out.write(body) }
        langs.forEach { record(7, byteArrayOf(0, 0) + it.toByteArray()) }
        singers.forEach { record(5, byteArrayOf(0, 0, 0) + it.toByteArray()) }
        record(4, byteArrayOf(3, 0, 0) + "BALLAD".toByteArray())
        val songs = listOf(Song(12345, "PAPER RIVER", singers[1], "12345.mid", "mid", 5 * 2048L, 77, 5, langs[1], "BALLAD"),
            Song(70001, "CITY LIGHTS", singers[0], "70001.mid", "mid", 2 * 2048L, 901, 2, langs[0], "BALLAD"))
        // Ten fixed little-endian bytes: the value 3, the language index, the singer index and
        // sectorSize as shorts, sectorPos as an int; then the title. Indexes follow the record
        // order above.
        songs.forEach { s ->
            record(1, ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put(3).put(langs.indexOf(s.language).toByte())
                .putShort(singers.indexOf(s.singer).toShort()).putShort(s.sectorSize.toShort()).putInt(s.sectorPos).array() + s.title.toByteArray())
        }
        // A 9, then the code's high, low and middle bytes: 12345 (0x003039) gives 0, 0x39, 0x30.
        songs.forEach { out.write(byteArrayOf(9, (it.code shr 16).toByte(), it.code.toByte(), (it.code shr 8).toByte())) }
        File(files, "selrovo.idx").writeBytes(out.toByteArray().copyOf(600_000))
        System.setProperty("standin.drop", ".*")
        // Every path is dropped, so the run ends at the offline status; each song read back by
        // code must equal the Song it was built from.
        splash(20) { it.binding.tvStatus.text == "Cannot reach cloud server" }
        songs.forEach { assertEquals(it, runBlocking { KaraokeDatabase.getInstance(app).getSongByCode(it.code) }) }
    }
}

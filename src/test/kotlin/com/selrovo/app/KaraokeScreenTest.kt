/*
 * Drives MainActivity's karaoke screen as a user would, with key events, control-bar buttons, the
 * keypad dialog and the remote handler. Songs come from the database seeded here or from the HTTP
 * endpoints the app queries, and the later tests check the rules directly: lyric parsing, queue
 * order, key and tempo limits, and scoring. VoicePool records the samples played, Rec records the
 * lyrics drawn and the highlight width, and mic() feeds AudioRecord a square wave whose amplitude
 * is the shared field loud. Each test starts from a freshly set-up activity with the queue, the
 * played list and the database instance cleared, and stop() clears them again. Playback and
 * downloads run off the main thread, so waitFor alternates real sleeps with looper time.
 */
package com.selrovo.app

import android.Manifest
import android.app.AlertDialog
import android.graphics.*
import android.media.SoundPool
import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.audio.*
import com.selrovo.app.data.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.*
import java.net.*
import java.nio.*
import java.time.Duration
import java.util.zip.*
import javax.crypto.Cipher
import javax.crypto.spec.*
import javax.sound.midi.*

/** The karaoke screen driven as a user would (keys and buttons on MainActivity, songs from the stand-in), then its rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KaraokeScreenTest.VoicePool::class])
class KaraokeScreenTest {
    /** Numbers SoundPool's asset samples in load order (Robolectric gives them no id) and notes the plays. */
    @Implements(SoundPool::class)
    class VoicePool : ShadowSoundPool() {
        /**
         * Counts loads so that the nth sample loaded gets id n, starting at 1.
         */
        private var loads = 0
        @Implementation protected fun _load(fd: FileDescriptor, off: Long, len: Long, pri: Int) = ++loads
        /**
         * Records each sample id played and returns it as the stream id.
         */
        @Implementation override fun _play(id: Int, l: Float, r: Float, p: Int, loop: Int, rate: Float, pid: Int) = id.also { played += it }
        /**
         * Kept in the companion because Robolectric creates a shadow for each SoundPool. start()
         * clears it.
         */
        companion object { val played = mutableListOf<Int>() }
    }

    /** Notes the texts drawn and the width of the highlight clips. */
    class Rec : Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
        val texts = mutableListOf<String>()
        /**
         * The sum of the widths of every RectF clip, which is the width of the highlighted lyric
         * parts.
         */
        var lit = 0f
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        override fun clipRect(rect: RectF) = true.also { lit += rect.width() }
    }

    // JUnit creates a new instance for each test, so each test gets its own controller and
    // activity.
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val a get() = controller.get()
    private val b get() = a.binding
    // Volatile because the AudioRecord source reads it on the recording thread while the test
    // thread sets it.
    @Volatile private var loud = 0

    // The server starts and all shared state is cleared before setup(), so the activity begins
    // with an empty queue and a new database instance.
    @Before fun start() {
        standin.StandInServer.ensureStarted()
        SongQueueManager.clear()
        VoicePool.played.clear()
        KaraokeDatabase.resetInstance()
        controller.setup()
        idle()
    }

    @After fun stop() {
        // Follows the lifecycle order pause, stop, destroy, so the activity releases what it holds
        // before the state is cleared.
        controller.pause().stop().destroy()
        SongQueueManager.clear()
        KaraokeDatabase.resetInstance()
        ShadowAudioRecord.clearSource()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // Polls with 50 ms of sleep and 50 ms of looper time per round. After ms milliseconds it
    // throws IllegalStateException("timed out").
    private fun waitFor(ms: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50); idle(50) }
    }
    // Lets ms milliseconds of real time pass while the looper runs, so playback and its callbacks
    // keep going. If ms is zero or negative it returns at once.
    private fun play(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitFor { System.currentTimeMillis() >= end } }
    private fun key(vararg codes: Int) = codes.forEach { a.dispatchKeyEvent(KeyEvent(ACTION_DOWN, it)); idle() }
    // KEYCODE_0 to KEYCODE_9 are consecutive, so "105" becomes KEYCODE_1, KEYCODE_0, KEYCODE_5.
    private fun type(code: String) = key(*code.map { KEYCODE_0 + (it - '0') }.toIntArray())
    private val looked get() = b.tvOsdSongPreview.visibility == View.VISIBLE // the OSD shows a song or "no such song"
    /** Types a code and waits, as a user would, until the OSD has looked it up. */
    private fun pick(code: String) { type(code); waitFor { looked } }
    private fun keypad(code: String, vararg buttons: String) {
        b.btnControlKeypad.performClick()
        val d = ShadowDialog.getLatestDialog()
        // Finds the dialog's buttons by resource name, so the digit c maps to the id btnKey
        // followed by c.
        val click = { id: String -> d.findViewById<View>(a.resources.getIdentifier(id, "id", a.packageName)).performClick(); idle() }
        code.forEach { click("btnKey$it") }
        // Waits for the lookup only when digits were pressed. A bare Clear or Delete has nothing
        // to look up.
        if (code.isNotEmpty()) waitFor { looked }
        buttons.forEach(click)
    }
    private fun draw() = Rec().also { b.karaokeLyricView.draw(it) }
    private fun text(v: TextView) = v.text.toString()
    // Both the player and the current song must match, so a song that is still playing from
    // earlier does not count.
    private fun playing(code: Int) = a.player.isPlaying() && a.currentPlayingSong?.code == code
    private fun scored() = text(b.tvOsdPrompt) == "YOUR SCORE IS"
    private fun inSongs(file: String) = File(a.songsFolder, file)
    private fun lines(midi: ByteArray) = MidiLyricParser.parse(midi).lines.map { it.fullText }
    // The fifth argument is the part of the file name after its first dot, so "10097.mid" gives
    // "mid".
    private fun song(code: Int, file: String) = Song(code, "T$code", "S", file, file.substringAfter('.'), 0)

    /** The stand-in's songs (stubs/server/data/songs.txt), put in the database the way the app's cloud lookup does. */
    private fun songs(vararg codes: Int) = File(System.getProperty("standin.dir"), "data/songs.txt").readLines()
        .map { it.split("|").map(String::trim) }.filter { it.size == 8 && it[0].toIntOrNull() in codes.toList() }
        .map { Song(it[0].toInt(), it[2], it[3], "${it[0]}.${it[1]}", it[1], 0, language = it[4], style = it[5]) }
        .let { a.db.insertBatchSongsInternal(it) }

    /** The microphone hears a square wave of amplitude [loud] (0: silence). */
    private fun mic() {
        // The recording permission is granted, so the app can read the microphone.
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Samples come in pairs of +loud and -loud, for example 8000, 8000, -8000, -8000. The
            // 10 ms sleep paces each read like a real device.
            override fun readInShortArray(buf: ShortArray, off: Int, n: Int, blocking: Boolean) =
                n.also { Thread.sleep(10); for (i in 0 until n) buf[off + i] = (if (i % 4 < 2) loud else -loud).toShort() }
        })
    }

    /** A type-1 MIDI file at the default 120 bpm (480 ticks a beat): a track per list of (tick, meta type, text). */
    private fun midi(vararg tracks: List<Triple<Long, Int, String>>) = ByteArrayOutputStream().also { out ->
        val seq = Sequence(Sequence.PPQ, 480)
        for (events in tracks) seq.createTrack().let { t ->
            events.forEach { (tick, type, s) -> s.toByteArray(Charsets.ISO_8859_1).let { t.add(MidiEvent(MetaMessage(type, it, it.size), tick)) } }
        }
        // File type 1 writes every track separately, so the parser has to choose among them.
        MidiSystem.write(seq, 1, out)
    }.toByteArray()

    @Test fun typingACodeShowsItsDigitsAndSong() {
        songs(10001, 10002, 10009)
        // Number-row and numpad digits both count. The five digits 1,0,0,0,1 show as "100010",
        // right-padded with zeros to six places.
        key(KEYCODE_1, KEYCODE_NUMPAD_0, KEYCODE_0, KEYCODE_0, KEYCODE_NUMPAD_1)
        waitFor { looked }
        assertEquals("100010" to "MORNING RIVER • LUNA FIELDS", text(b.tvOsdDigits) to text(b.tvOsdSongPreview))
        assertEquals(listOf(2, 1, 1, 1, 2), VoicePool.played) // digit d's voice is the (d+1)th sample loaded
        // Delete drops the last digit, and the preview hides until a new lookup.
        key(KEYCODE_DEL)
        waitFor { !looked }
        pick("9")
        assertEquals("IRON ROAD • STONE HARBOR", text(b.tvOsdSongPreview))
        // BACK clears the typed digits.
        key(KEYCODE_BACK)
        // Only six digits are kept. The resulting "123456" has no song, so the OSD shows its
        // not-found text.
        pick("1234567") // cleared, and no seventh digit
        assertEquals("123456" to "WALA SA LISTAHAN", text(b.tvOsdDigits) to text(b.tvOsdSongPreview))
        // ESCAPE clears the digits again before the keypad is used.
        key(KEYCODE_ESCAPE)
        keypad("10002", "btnKeyDel")
        assertEquals("100000", text(b.tvOsdDigits))
        keypad("", "btnKeyClear")
        // Clear shows six zeros and hides the preview.
        assertEquals("000000" to false, text(b.tvOsdDigits) to looked)
    }

    @Test fun enterDownloadsTheSongThenPlaysItWithLyricsInStep() {
        songs(10001)
        pick("10001")
        // The file is not yet in the songs folder, so ENTER first shows a toast starting with that
        // text, then plays once the download completes.
        key(KEYCODE_ENTER)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dina-download"))
        waitFor { playing(10001) }
        // end is about 3.7 s into the song. The first draw happens at about 2.2 s and the second
        // at 3.7 s, both inside the first line, so the highlight must grow between them.
        val end = System.currentTimeMillis() + 3700
        assertEquals(listOf("10001", "MORNING RIVER", "LUNA FIELDS", "KEY: 0", "TEMPO: 100%"),
            listOf(b.tvHudSongCode, b.tvHudSongTitle, b.tvHudSongSinger, b.tvHudKey, b.tvHudTempo).map(::text))
        play(end - 1500 - System.currentTimeMillis()) // its first line is sung from 1.2 s to 5.4 s
        val early = draw()
        play(end - System.currentTimeMillis())
        // The drawn texts include the first two lines parsed from the downloaded file.
        assertTrue(early.texts.containsAll(lines(inSongs("10001.mid").readBytes()).take(2)))
        assertTrue(early.lit > 0 && draw().lit > early.lit)
    }

    @Test fun songsComeFromTheCloudPlayAsVideosOrSayTheyCannotBeHad() {
        keypad("10004", "btnKeypadPlay") // not in the database: the cloud has it
        waitFor { playing(10004) }
        // The cloud lookup also stores the song in the database with its singer.
        assertEquals("CITY OF RAIN" to "MARA VELL", text(b.tvHudSongTitle) to runBlocking { a.db.getSongByCode(10004) }?.singer)
        // A six-digit code for a video song. DPAD_CENTER starts it just as ENTER does.
        songs(100003)
        type("100003")
        key(KEYCODE_DPAD_CENTER)
        waitFor { a.currentPlayingSong?.code == 100003 && a.bgManager.isPlaying() }
        // Video songs show their title with the MTV prefix.
        assertEquals("🎬 [MTV] NEON BOULEVARD", text(b.tvHudSongTitle))
        // The video plays from the songs folder.
        assertEquals(inSongs("100003.mp4").path, b.playerViewBackground.player!!.currentMediaItem!!.localConfiguration!!.uri.path)
        a.db.insertBatchSongsInternal(listOf(song(10099, "10099.mid"))) // the stand-in has no such file
        type("10099")
        key(KEYCODE_ENTER)
        // A file that cannot be had ends in an AlertDialog with that title.
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && it is AlertDialog && shadowOf(it).title == "Hindi Makita ang Kanta" } }
    }

    @Test fun aCloudSongIsNotFetchedOverPlainHttpWhenTheSecureServerIsDown() {
        val asked = mutableListOf<URI>()
        val before = ProxySelector.getDefault()
        // The selector sees every URL the connection tries. It fails HTTPS to the cloud host, as a
        // server that is down would.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                asked += uri
                if (uri.host == "songs-cloud.example" && uri.scheme == "https") throw IOException("down")
                return listOf(Proxy.NO_PROXY)
            }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // The default selector is restored even if the assertion fails, so later tests connect
        // normally.
        try { assertNull(runBlocking { a.fetchSongFromCloud(10004) }) } finally { ProxySelector.setDefault(before) }
        // Only https was tried, so no request was retried over plain http.
        assertEquals(listOf("https"), asked.map { it.scheme }.distinct())
    }

    @Test fun whenBassFailsTheMediaPlayerPlaysTheSong() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        // Every shadow MediaPlayer reports a 30-second duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30000, 0) }
        // Freeing BASS makes the BASS playback path fail, so the song goes to MediaPlayer.
        com.un4seen.bass.BASS.BASS_Free()
        songs(10001)
        pick("10001")
        key(KEYCODE_ENTER)
        waitFor { playing(10001) }
        // Exactly one MediaPlayer was created, and it was started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // Advancing the looper by the reported duration ends the song, which is then scored.
        idle(30000) // it ends and is scored
        assertTrue(scored())
    }

    @Test fun reservedSongsQueueShowAndPlayInTurn() {
        songs(10001, 10002, 10003, 10004, 10005)
        // STAR, PLUS and BUTTON_R1 each reserve the song shown, appending it to the end of the
        // queue.
        pick("10002"); key(KEYCODE_STAR)
        pick("10003"); key(KEYCODE_PLUS)
        pick("10004"); key(KEYCODE_BUTTON_R1)
        keypad("10005", "btnKeypadReserve")
        // 1st Reserve puts 10001 at the front, ahead of the four earlier reservations.
        keypad("10001", "btnKeypad1stReserve")
        val order = listOf(10001, 10002, 10003, 10004, 10005)
        assertEquals(order, SongQueueManager.queue.map { it.code })
        b.layoutReservedQueue.performClick(); idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvQueueList)
        // Deletes queue position 1, which is 10002.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnQueueDelete).performClick()
        idle()
        assertEquals(order - 10002, SongQueueManager.queue.map { it.code })
        // The dialog's rows are redrawn to match the queue.
        assertEquals(SongQueueManager.queue.map { it.title }, (0 until list.childCount).map { text(list.getChildAt(it).findViewById(R.id.tvQueueTitle)) })
        ShadowDialog.getLatestDialog().dismiss()
        b.btnControlNext.performClick() // nothing plays: the first reserved song does
        waitFor { playing(10001) }
        val badges = b.layoutReservedBadgesList
        // Once 10001 plays, the badges show the remaining reservations in order.
        assertEquals(listOf("10003", "10004", "10005"), (0 until badges.childCount).map { text(badges.getChildAt(it) as TextView) })
        b.layoutReservedQueue.performClick(); idle()
        // Clear All empties the queue, which hides the reserved-queue strip.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnClearAllQueue).performClick(); idle()
        assertEquals(View.GONE, b.layoutReservedQueue.visibility)
        ShadowDialog.getLatestDialog().dismiss()
        b.btnControlNext.performClick()
        idle(5000) // after the score an empty queue leaves the screen idle
        assertEquals("TAPOS NA ANG KANTA" to false, text(b.tvHudSongTitle) to a.player.isPlaying())
    }

    @Test fun transportWorksFromTheControlBarAndTheRemote() {
        val remote = MainActivityRemoteActionHandler(a)
        fun k() = a.player.keyTranspose to text(b.tvHudKey)
        songs(10001, 100003)
        type("10001"); key(KEYCODE_ENTER)
        waitFor { playing(10001) }
        play(2500)
        b.btnControlPlayPause.performClick()
        // The highlight width is sampled right after pausing.
        val lit = draw().lit
        play(500)
        // Half a second later the player is still paused, the button shows play, and the highlight
        // has not moved.
        assertEquals(Triple(false, "▶", lit), Triple(a.player.isPlaying(), text(b.btnControlPlayPause), draw().lit)) // the highlight stands
        remote.onControl("play_pause"); idle()
        assertEquals(true to "⏸", a.player.isPlaying() to text(b.btnControlPlayPause))
        b.btnControlReplay.performClick()
        // Replay restarts the song, which shows the title card again.
        waitFor { draw().texts.contains("MORNING RIVER") } // back at the start: the title card
        // Seven presses stop at the +6 limit.
        repeat(7) { b.btnControlKeyPlus.performClick() }
        assertEquals(6 to "KEY: +6", k())
        // Thirteen presses from +6 stop at -6, not -7.
        repeat(13) { remote.onControl("key_minus"); idle() }
        assertEquals(-6 to "KEY: -6", k())
        b.btnControlKeyPlus.performClick()
        remote.onControl("key_plus"); idle()
        // The control-bar button and the remote each raise the key by one: -6 + 1 + 1 = -4.
        assertEquals(-4 to "KEY: -4", k())
        // Each click on the tempo steps it by 10 up to 120, then wraps to 80: 110, 120, 80, 90,
        // 100.
        assertEquals(listOf(110, 120, 80, 90, 100).map { "TEMPO: $it%" }, (1..5).map { b.tvHudTempo.performClick(); text(b.tvHudTempo) })
        remote.onControl("next"); idle() // a MIDI song stops and is scored
        assertEquals(false to true, a.player.isPlaying() to scored())
        // Lets the pause after the score pass before the next song is typed.
        idle(5000)
        type("100003"); key(KEYCODE_ENTER)
        waitFor { a.bgManager.isMtv() && a.bgManager.isPlaying() }
        b.btnControlNext.performClick(); idle() // a video ends
        assertEquals(false to "TAPOS NA ANG KANTA", a.bgManager.isMtv() to text(b.tvHudSongTitle))
    }

    @Test fun aSongIsScoredFromTheMicrophoneThenTheNextReservedOneStarts() {
        mic()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        inSongs("10097.mid").writeBytes(midi(listOf(Triple(960L, 1, ".")))) // a one-second tune, sung, then in silence
        // The tune is both typed and reserved, so the same song plays a second time after the
        // first run is scored.
        val tune = song(10097, "10097.mid").also { a.db.insertBatchSongsInternal(listOf(it)) }
        SongQueueManager.reserve(tune)
        // The first run is sung at amplitude 8000.
        loud = 8000
        pick("10097"); key(KEYCODE_ENTER)
        waitFor { scored() }
        // A started MediaPlayer shows that the score theme is playing.
        assertTrue(players.any { it.state == ShadowMediaPlayer.State.STARTED }) // the score theme
        // Keeps the first score and its comment to compare with the silent second run.
        val sung = text(b.tvOsdDigits).trim().toInt() to text(b.tvOsdSongPreview)
        // Waits until the newest history entry holds the score just shown.
        waitFor { runBlocking { a.db.getSongHistory() }.firstOrNull()?.score == sung.first }
        // The second run is silent.
        loud = 0
        idle(4500) // after the pause the reserved song starts
        waitFor { playing(10097) && SongQueueManager.queue.isEmpty() }
        waitFor { scored() }
        // Silence gives a lower score and a different comment.
        assertTrue(sung.first > text(b.tvOsdDigits).trim().toInt() && sung.second != text(b.tvOsdSongPreview))
    }

    @Test fun aSongInTheBlobContainerPlaysLikeAFileSong() {
        val midi = URL("http://songs.example/api/app/songs/file/10007.mid").readBytes()
        val dir = a.getExternalFilesDir(null)!!
        // an MKMD block: the MIDI deflated, then enciphered with the reader's own AES-256-CBC key and IV
        fun own(name: String) = KaraokeBlobReader::class.java.getDeclaredField(name).apply { isAccessible = true }.get(KaraokeBlobReader) as ByteArray
        // Deflater with nowrap true writes raw deflate data, without the zlib header and checksum.
        val deflated = ByteArrayOutputStream().also { DeflaterOutputStream(it, Deflater(9, true)).use { d -> d.write(midi) } }.toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(own("AES_KEY_BYTES"), "AES"), IvParameterSpec(own("AES_IV_BYTES")))
        // NoPadding needs a whole number of 16-byte blocks, so the data is zero-padded: for
        // example 1000 bytes become 1008.
        val sealed = cipher.doFinal(deflated.copyOf((deflated.size + 15) and 15.inv()))
        // The 13-byte header is the 4 magic bytes, the byte 1, then the plain size and the
        // deflated size as little-endian ints.
        val block = ByteBuffer.allocate(13 + sealed.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("MKMD".toByteArray()).put(1).putInt(midi.size).putInt(deflated.size).put(sealed).array()
        val blob = File(dir, "selrovo.blob")
        // The blob is sized to 10,500,000 bytes, and the block is written at byte 7 × 2048 =
        // 14336, which is sector 7.
        RandomAccessFile(blob, "rw").use { it.setLength(10_500_000); it.seek(7 * 2048L); it.write(block) }
        // its index: a singer, the song at sector 7, and the song's code entry (5001 = 0x001389)
        val (singer, title) = listOf("THE CONTAINERS", "BLOB BALLAD").map { it.toByteArray() }
        // Records start at offset 64, the same value that is written at offset 52.
        val index = ByteBuffer.allocate(600_000).order(ByteOrder.LITTLE_ENDIAN).putInt(52, 64).position(64)
        index.put(5).put((5 + singer.size).toByte()).put(ByteArray(3)).put(singer)
        // The sector count rounds up, so a 3000-byte block takes 2 sectors.
        index.put(1).put((12 + title.size).toByte()).putShort(0).putShort(0).putShort(((block.size + 2047) / 2048).toShort()).putInt(7).put(title)
        index.put(byteArrayOf(9, 0, 0x89.toByte(), 0x13))
        File(dir, "selrovo.idx").writeBytes(index.array())
        try {
            // Importing the index must add exactly one song.
            assertEquals(1, runBlocking { a.db.importFromIndexFile(KaraokeBlobReader.getIndexFile(a)!!) })
            pick("5001"); key(KEYCODE_ENTER)
            waitFor { playing(5001) }
            // The song plays from the blob, and nothing is written to a 05001.mid file in the
            // songs folder.
            assertEquals("THE CONTAINERS" to false, text(b.tvHudSongSinger) to inSongs("05001.mid").exists())
            play(3000)
            // After 3 s the first line of the MIDI is drawn, as it is for a file song.
            assertTrue(draw().texts.contains(lines(midi)[0]))
        } finally {
            // The 10 MB blob is removed even when an assertion fails.
            blob.delete()
        }
    }

    // ── The rules ──

    @Test fun lyricParserBreaksLinesAndChoosesTheLyricTrack() {
        // syllables half a second apart; "|" before a line pauses 3 s
        fun sung(type: Int, vararg lines: String): List<Triple<Long, Int, String>> { var tick = 0L; return lines.flatMap { line ->
            if (line.startsWith("|")) tick += 2880
            // Hyphens split a word into syllables, and the last syllable of each word gets a
            // trailing space. Each event is 480 ticks after the previous one, and "|" adds 2880
            // ticks first.
            line.removePrefix("|").split(" ").flatMap { w -> w.split("-").let { s -> s.dropLast(1) + "${s.last()} " } }
                .map { Triple(tick, type, it).also { tick += 480 } } } }
        // Prefixes the track with a track-name meta event (type 3) at tick 0.
        fun named(name: String, events: List<Triple<Long, Int, String>>) = listOf(Triple(0L, 3, name)) + events
        // The leading "\", "/" and "|" are the line marks the parser reads. None of them appear in
        // shown.
        val words = arrayOf("\\sing a-long the ri-ver to the sea", "/we go", "/down the road and ne-ver look back", "\\oh oh", "\\yes we can", "|la la la la la la la")
        val shown = listOf("sing along the river to the sea", "we go down the road and never look back", "oh oh", "yes we can", "la la la la la la la")
        // Forty "oh " texts a quarter second apart: more texts than the Words track holds.
        val busy = (0 until 40).map { Triple(it * 240L, 1, "oh ") }
        // Header and credit texts that the parser must skip.
        val credits = listOf("@KMIDI KARAOKE FILE", "@TRiver Song", "Copyright 2024 Nobody").map { Triple(0L, 1, it) }
        // Soft Karaoke: "Words" wins over a busier text track; "\" always breaks a line, "/" after 26 characters,
        // a 2.2 s pause too; no marks, headers or credits are shown
        val kar = midi(named("Melody", busy), named("Words", credits + sung(1, *words)))
        // Type 1 is a text event, so the track named Words is chosen.
        assertEquals(shown, lines(kar))
        // lyric events win over any text track; "\r" breaks like "/"
        assertEquals(shown, lines(midi(named("Vocal", sung(5, *words.map { it.replace('/', '\r') }.toTypedArray())), named("Words", busy))))
        // else the track with the most usable texts, if it has 15
        assertEquals(shown, lines(midi(busy.take(12), sung(1, *words))))
        // Fourteen usable texts are below the 15 needed, so no lines result.
        assertEquals(emptyList<String>(), lines(midi(busy.take(14))))
    }

    @Test fun highlightIndicesFitTheLineWhenItsFirstSyllableStartsWithASpace() {
        // three lines of " la" half a second apart, ten seconds from line to line
        val la = (0 until 12).map { Triple(it / 4 * 9600L + it % 4 * 480L, 5, " la") }
        val parsed = MidiLyricParser.parse(midi(la)).lines
        assertEquals(List(3) { "la la la la" }, parsed.map { it.fullText })
        // Each syllable's character range must cut exactly its own text out of fullText, even
        // though the lines are shown without their leading space.
        assertTrue(parsed.all { l -> l.syllables.all { l.fullText.substring(it.charStartIndex, it.charEndIndex) == it.text } })
    }

    @Test fun legacyStorageMovesIntoTheAppWithoutLosingFiles() {
        val root = android.os.Environment.getExternalStorageDirectory()
        val app = a.getExternalFilesDir(null)!!
        // The legacy folder holds a nested file that must end up in the app's storage.
        File(root, "SelroVo/extra").mkdirs()
        File(root, "SelroVo/extra/1.mid").writeText("song")
        // a file whose name in the app's storage is taken by a folder cannot be copied there, so it stays
        val stuck = listOf(File(root, "SelroVo/old.idx"), File(root, "karaokeproidx"))
            .onEach { it.writeBytes(ByteArray(9000)); File(app, "${it.name}/x").apply { parentFile!!.mkdirs() }.writeText("x") }
        KaraokeBlobReader.purgeAndMigrateLegacyPublicStorage(a)
        assertEquals(listOf("song"), File(app, "extra").listFiles()?.map { it.readText() })
        // Each stuck file keeps its full 9000 bytes, so it is neither truncated nor deleted.
        assertEquals(listOf(9000L, 9000L), stuck.map { it.length() })
    }

    @Test fun queueKeyTempoAndScoreRules() {
        val (s1, s2, s3) = (1..3).map { song(it, "$it.mid") }
        SongQueueManager.reserve(s1); SongQueueManager.reserve(s2); SongQueueManager.firstReserve(s3)
        // Positions count from 0, so a queue of three has no place 3 and nothing changes.
        SongQueueManager.remove(3) // no such place
        assertEquals(listOf(s3, s1, s2), SongQueueManager.getQueue())
        // Removes the entry at position 1, which is s1.
        SongQueueManager.remove(1)
        // popNext returns songs from the front and null once the queue is empty.
        assertEquals(listOf(s3, s2, null), (1..3).map { SongQueueManager.popNext() })
        // The key is held to -6..6 and the tempo to 70..130, so 9 becomes 6 and 200 becomes 130.
        assertEquals(listOf(6, -6, 130, 70), listOf(9, -9).map { a.player.keyTranspose = it; a.player.keyTranspose } +
            listOf(200, 10).map { a.player.tempoPercent = it; a.player.tempoPercent })
        // the score: 50 + 50 x the share of syllables heard; comments from 90 and from 75
        mic()
        fun sing(vararg heard: Boolean) = a.scoreEngine.run {
            // Syllable i runs from 1000·i + 1000 to 1000·i + 1100 ms.
            val syllables = heard.indices.map { TimedSyllable("la", 1000L * it + 1000, 1000L * it + 1100, 0, 2) }
            startSong(ParsedKaraokeSong(9000, listOf(LyricLine("la", 1000, 9000, syllables))))
            // For each syllable the microphone is set loud or silent, then the position is moved
            // to just before and just after the syllable, each after 100 ms of real time.
            heard.forEachIndexed { i, h -> loud = if (h) 4000 else 0; play(100); updatePosition(1000L * i + 990); play(100); updatePosition(1000L * i + 1110) }
            stopSong()
        }
        val scores = listOf(sing(true, true, true, true, false), sing(true, false), sing(true, false, false), sing(false))
        // Four of five heard gives 50 + 40 = 90. One of two gives 75. One of three gives 66.7,
        // rounded to 67. None gives 50.
        assertEquals(listOf(90, 75, 67, 50), scores.map { it.totalScore })
        // Only the first word of each comment is compared, with any "!" removed.
        assertEquals(listOf("Excellent", "Great", "Keep", "Keep"), scores.map { it.comment.substringBefore(" ").trimEnd('!') })
    }
}

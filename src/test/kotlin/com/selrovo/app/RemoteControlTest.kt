/*
 * Tests the phone remote end to end on loopback: raw HTTP requests to port 8088, UDP scan packets
 * to port 8089, and HTTPS calls to the room server through room(). Most tests run inside
 * withActivity. It requires the port to be free, builds MainActivity, and waits for the server. In
 * finally it destroys the activity and clears the shared SongQueueManager. Two tests drive
 * KaraokeRemoteServer and CloudRoomManager directly with a Recorder and compare its call log.
 * waitFor pumps the main looper between checks, so UI updates posted by server and room threads
 * run while a test polls.
 */
package com.selrovo.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.server.CloudRoomManager
import com.selrovo.app.server.KaraokeRemoteServer
import java.net.*
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The phone remote: the HTTP remote server and UDP discovery, the cloud room, the QR dialog. */
@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    /**
     * Drains the main looper, then sleeps 50 ms so that background server threads can move on
     * before the next check.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    /**
     * Fails with "timed out: <what>" once 20 seconds pass. cond is tested before the deadline, so
     * a condition that already holds passes at once, even late.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); idle() }
    }

    /** One exchange with the remote server on loopback: (HTTP status, body). */
    private fun http(method: String, path: String, body: String = ""): Pair<Int, String> =
        Socket("127.0.0.1", 8088).use { s ->
            s.soTimeout = 10_000
            // Content-Length is the body's character count, which equals its byte count only for
            // ASCII bodies like the JSON sent here. readBytes below reads until end of stream, so
            // the server must close the socket after answering, or the 10 s timeout throws.
            s.getOutputStream().write("$method $path HTTP/1.1\r\nHost: tv\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
            val r = String(s.getInputStream().readBytes())
            // The status is the three characters after the first space, so "HTTP/1.1 404 Not
            // Found" gives 404. The body is everything after the first blank line.
            r.substringAfter(' ').take(3).toInt() to r.substringAfter("\r\n\r\n")
        }
    /**
     * JSONObject throws on a body that is not JSON, so any answer parsed this way must be JSON,
     * error answers included.
     */
    private fun json(method: String, path: String, body: String = "") = JSONObject(http(method, path, body).second)
    /**
     * Returns the "status" field of the control answer, which the tests expect to be "success" or
     * "error".
     */
    private fun control(cmd: String) = json("POST", "/api/control", """{"command":"$cmd"}""").getString("status")
    /**
     * Keeps the array's order, so comparisons on the result check order as well as content.
     */
    private fun codes(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getInt("code") }

    /** The room server (the stand-in): (HTTP status, body). */
    private fun room(method: String, path: String, body: String? = null): Pair<Int, JSONObject> {
        // The room server is reached over HTTPS at its public name, through the default URL
        // handler.
        val c = URL("https://remote-rooms.example/api/room/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // Error statuses are read from errorStream because HttpURLConnection throws from
        // getInputStream when the code is 400 or higher. The body must be JSON in both cases.
        return c.responseCode to JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /**
     * True when a TCP connect to 8088 succeeds. The socket is closed at once.
     */
    private fun serverUp() = runCatching { Socket("127.0.0.1", 8088).close() }.isSuccess
    private fun assertPortFree() = assertTrue("8088 is taken: a test before left a MainActivity undestroyed", !serverUp())

    /**
     * Each test that uses this must leave port 8088 closed, which destroy in finally ensures even
     * when test throws.
     */
    private fun withActivity(test: (MainActivity) -> Unit) {
        standin.StandInServer.ensureStarted()
        // SongQueueManager is a process-wide object, so a queue left by an earlier test would skew
        // counts such as queue_count.
        SongQueueManager.clear()
        assertPortFree()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            // Runs the test body only once the activity's server accepts connections.
            waitFor("the remote server", ::serverUp)
            test(controller.get())
        } finally {
            controller.destroy()
            SongQueueManager.clear()
        }
    }

    /** Records the remote's calls; refuses code 404 and the command "nope". */
    private class Recorder : KaraokeRemoteServer.ActionHandler {
        val calls = mutableListOf<String>()
        /**
         * add on a MutableList returns true, so the result is only the refusal check. The call is
         * logged first, so refused calls still appear in calls.
         */
        override fun onDialCode(code: Int, action: String) = calls.add("dial $code $action") && code != 404
        override fun onControl(command: String) = calls.add("control $command") && command != "nope"
        /**
         * Always returns true, so digits are never refused.
         */
        override fun onSyncDigits(digits: String) = calls.add("digits $digits")
        /**
         * A fixed status, since these tests only check which calls arrive.
         */
        override fun getCurrentStatus(): JSONObject = JSONObject().put("status", "idle")
    }

    /**
     * Returns null on any failure, such as a drawable that is not a BitmapDrawable or no QR code
     * found, so waitFor keeps polling until the dialog draws the expected code.
     */
    private fun qrText(iv: ImageView): String? = runCatching {
        val bmp = (iv.drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }.getOrNull()

    @Test
    fun remoteServerAnswersThePhoneOnLoopback() = withActivity { a ->
        for (p in listOf("/", "/remote", "/r/${a.cloudRoomManager!!.roomPin}")) {
            // Each remote page must answer 200 with HTML that refers to /api/dial, including the
            // per-room path /r/<pin>.
            assertTrue(p, http("GET", p).let { it.first == 200 && it.second.contains("/api/dial") })
        }
        // the song book: type, paging, search, one song
        val page = json("GET", "/api/songs?type=mtv&limit=2&offset=0")
        val songs = page.getJSONArray("songs")
        // total_songs must equal the database count for type mtv, not the page size of 2.
        assertEquals(runBlocking { a.db.getTotalSongCount("mtv") }, page.getInt("total_songs"))
        assertTrue((0 until songs.length()).all { songs.getJSONObject(it).getBoolean("is_mtv") })
        // Destructuring a List throws if fewer than two codes come back, so the mtv page must hold
        // at least two songs.
        val (code, other) = codes(songs)
        // With limit 1 and offset 1 the answer must be exactly the second song of the first page,
        // so paging order is stable.
        assertEquals(listOf(other), codes(json("GET", "/api/songs?type=mtv&limit=1&offset=1").getJSONArray("songs")))
        val title = runBlocking { a.db.getSongByCode(code) }!!.title
        // Searches by the lowercased first word of the title. For a title "Hello World" the query
        // is "hello", and the song must still be found.
        val found = json("GET", "/api/songs?q=" + title.substringBefore(' ').lowercase()).getJSONArray("songs")
        assertTrue(code in codes(found))
        assertEquals(title, json("GET", "/api/song/$code").getJSONObject("song").getString("title"))

        // digits, reserve, queue, status, play
        assertEquals(200, http("POST", "/api/key", """{"digits":"12"}""").first)
        // The OSD text is compared whole, including what the activity shows around the two digits
        // sent.
        waitFor("the digits on the OSD") { a.binding.tvOsdDigits.text.toString() == "120000" }
        for (c in listOf(code, other)) assertEquals("success", json("POST", "/api/dial", """{"code":$c,"action":"reserve"}""").getString("status"))
        // Sorted, because only the set of reserved codes is checked here, not their order.
        waitFor("the reserved songs") { SongQueueManager.getQueue().map { it.code }.sorted() == listOf(code, other).sorted() }
        val second = SongQueueManager.getQueue()[1].code
        // Removing position 0 must leave only the song that was second.
        assertEquals(200, http("POST", "/api/queue/remove", """{"position":0}""").first)
        val queue = json("GET", "/api/queue").getJSONArray("queue")
        assertEquals(listOf(second), codes(queue))
        // The key goes -1, then 0, then +1, which the HUD shows as "KEY: +1".
        for (cmd in listOf("key_minus", "key_plus", "key_plus")) control(cmd)
        waitFor("the key on the HUD") { a.binding.tvHudKey.text.toString() == "KEY: +1" }
        val status = json("GET", "/api/status")
        assertEquals(1, status.getInt("key"))
        assertEquals(1, status.getInt("queue_count"))
        control("key_reset")
        waitFor("the key reset") { a.player.keyTranspose == 0 && a.binding.tvHudKey.text.toString() == "KEY: 0" }
        control("next")
        // With one song left, next must take it and empty the queue.
        waitFor("the next song taken from the queue") { SongQueueManager.getQueue().isEmpty() }
        json("POST", "/api/dial", """{"code":$code,"action":"play"}""")
        // The toast must name the played song and carry the play mark. The first call guards
        // against null, so the second returns text.
        waitFor("the play toast") { ShadowToast.getTextOfLatestToast()?.contains(title) == true && ShadowToast.getTextOfLatestToast().contains("▶") }
        for (cmd in "play_pause replay skip stop bgv applause cheer pause resume".split(" "))
            // cmd is the assertion message, so a failure names the command that did not answer
            // success.
            assertEquals(cmd, "success", control(cmd))

        // discovery on UDP 8089 answers both scan words with the host's JSON
        DatagramSocket().use { u ->
            u.soTimeout = 3000
            // Both scan words must get an answer on the same socket. Each receive waits at most 3
            // s.
            for (word in listOf("KARAOKE_REMOTE_SCAN", "DISCOVER_KARAOKE_PRO")) {
                u.send(DatagramPacket(word.toByteArray(), word.length, InetAddress.getLoopbackAddress(), 8089))
                val p = DatagramPacket(ByteArray(1024), 1024).also { u.receive(it) }
                // Only the p.length received bytes are decoded, not the whole 1024-byte buffer.
                val host = JSONObject(String(p.data, 0, p.length))
                assertEquals("KARAOKE_PRO_HOST", host.getString("type"))
                assertEquals(8088, host.getInt("port"))
            }
        }
    }

    @Test
    fun cloudRoomRegistersSyncsRunsCommandsAndRegistersAgain() = withActivity { a ->
        val pin = a.cloudRoomManager!!.roomPin
        // A state holding queue_count shows that the app has synced its status to the room at
        // least once.
        waitFor("the room registered and synced") { room("GET", pin).let { it.first == 200 && it.second.getJSONObject("state").has("queue_count") } }
        // Takes the first song returned for an empty query with limit 1.
        val code = runBlocking { a.db.searchSongs("", 1) }.first().code
        // Each string is spliced in after "action":, so the first becomes
        // {"action":"dial","code":<code>,"mode":"reserve"}.
        for (c in listOf(""""dial","code":$code,"mode":"reserve"""", """"control","command":"key_plus"""", """"digits","digits":"7""""))
            room("POST", "$pin/command", """{"action":$c}""")
        waitFor("the commands run and the status synced") {
            // queue_count 1 comes from the reserve and key 1 from key_plus. The room state holds
            // both only after the commands have run and a later sync has happened.
            room("GET", pin).second.getJSONObject("state").let { it.getInt("queue_count") == 1 && it.getInt("key") == 1 }
        }
        assertEquals(listOf(code), SongQueueManager.getQueue().map { it.code })
        // The digits command sets the activity's osdCode to exactly "7".
        assertEquals("7", a.osdCode)

        // the room server drops the room: three syncs fail, the app registers again and adopts the PIN it is given
        val dropped = System.currentTimeMillis()
        assertEquals(200, room("DELETE", pin).first)
        waitFor("a new PIN") { a.cloudRoomManager!!.roomPin != pin }
        // Re-registering must not be immediate: at least 2000 ms pass between the delete and the
        // new PIN.
        assertTrue(System.currentTimeMillis() - dropped >= 2000)
        val newPin = a.cloudRoomManager!!.roomPin
        waitFor("the new PIN on the Remote button") { a.binding.btnHudRemoteInfo.text.toString() == "📱 REMOTE #$newPin" }
        // A positive last_sync on the new PIN shows that syncing moved to the new room.
        waitFor("syncs to the new room") { room("GET", newPin).let { it.first == 200 && it.second.getLong("last_sync") > 0 } }
    }

    @Test
    fun qrDialogShowsWifiAndRoomLinksAndRedrawsOnPinChange() = withActivity { a ->
        val opens = listOf(KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE)
            .map { k -> { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)) } } + { a.binding.btnHudRemoteInfo.performClick() }
        // Every way to open the dialog must show a new dialog with the QR view. All but the last
        // are dismissed, so the last stays open for the checks below.
        for (open in opens) {
            val before = ShadowDialog.getLatestDialog()
            open(); idle()
            val d = ShadowDialog.getLatestDialog()
            // The identity check with !== rejects a dialog left over from the previous opener.
            assertTrue(d !== before && d.isShowing && d.findViewById<ImageView>(R.id.ivQrCode) != null)
            if (open !== opens.last()) { d.dismiss(); idle() }
        }
        val d = ShadowDialog.getLatestDialog()
        val iv = d.findViewById<ImageView>(R.id.ivQrCode)
        val pin = a.cloudRoomManager!!.roomPin
        // The dialog starts on the room tab, whose QR holds the room link with the current PIN.
        waitFor("the room QR") { qrText(iv) == "https://sing-room.example/r/$pin" }
        d.findViewById<TextView>(R.id.btnTabWifiApp).performClick()
        // The Wi-Fi tab encodes the device's local IP, port 8088 and the same /r/<pin> path.
        waitFor("the Wi-Fi QR") { qrText(iv) == "http://${a.remoteServer!!.getLocalIpAddress()}:8088/r/$pin" }
        d.findViewById<TextView>(R.id.btnTabCloudWeb).performClick()
        waitFor("the room QR again") { qrText(iv) == "https://sing-room.example/r/$pin" }

        // a PIN change while the dialog is open (the room server dropped the room) redraws the room code
        waitFor("the room registered") { room("GET", pin).first == 200 }
        room("DELETE", pin)
        waitFor("a new PIN") { a.cloudRoomManager!!.roomPin != pin }
        val newPin = a.cloudRoomManager!!.roomPin
        waitFor("the new room QR") { qrText(iv) == "https://sing-room.example/r/$newPin" }
        // The PIN label and the HUD button must both show the new PIN while the dialog stays open.
        assertEquals("ROOM PIN: $newPin", d.findViewById<TextView>(R.id.tvQrRoomPin).text.toString())
        assertEquals("📱 REMOTE #$newPin", a.binding.btnHudRemoteInfo.text.toString())
    }

    @Test
    fun serverParsesRequestsAndAnswersBadOnes() {
        val h = Recorder()
        val context = RuntimeEnvironment.getApplication()
        // The server is built without an activity, so the port must already be free.
        assertPortFree()
        val server = KaraokeRemoteServer(context, h)
        server.start()
        try {
            waitFor("the server", ::serverUp)
            val db = KaraokeDatabase.getInstance(context)
            // defaults and forms the parser takes
            assertEquals("play", json("POST", "/api/dial", """{"code":"10001"}""").getString("action"))
            json("POST", "/api/key", "{}")
            // The command reaches the handler as sent, upper case included, and the extra field is
            // ignored.
            json("POST", "/api/control", """{"command":"STOP","extra":1}""")
            // With limit 0 and a non-numeric offset, the answer must still echo type mtv and hold
            // exactly one song.
            val limited = json("GET", "/api/songs?q=&limit=0&type=mtv&offset=x")
            assertEquals(listOf("mtv", 1), listOf(limited.getString("type"), limited.getJSONArray("songs").length()))
            // refused actions and bad requests get their error answers
            for ((req, want) in listOf("POST /api/dial {\"code\":404,\"action\":\"reserve\"}" to 400, "POST /api/dial {}" to 400,
                "POST /api/control {\"command\":\"nope\"}" to 400, "POST /api/control {}" to 400, "POST /api/key [" to 400,
                "POST /api/queue/remove x" to 400, "GET /api/song/abc" to 400, "GET /api/song/1" to 404, "GET /api/dial" to 404)) {
                // Splitting at most three times keeps a JSON body whole. A request with no body
                // part sends an empty body, as in "GET /api/song/abc".
                val r = req.split(" ", limit = 3).let { http(it[0], it[1], it.getOrElse(2) { "" }) }
                // Each bad request must give the expected HTTP status and a JSON body with status
                // "error".
                assertEquals(req, want to "error", r.first to JSONObject(r.second).getString("status"))
            }
            // Only five calls reach the handler: the three valid requests, then code 404 and
            // "nope", which the Recorder refused. Requests rejected as malformed never reach it.
            assertEquals(listOf("dial 10001 play", "digits ", "control STOP", "dial 404 reserve", "control nope"), h.calls)
            // removing from the queue by code; a position out of range changes nothing
            SongQueueManager.clear()
            val two = runBlocking { db.searchSongs("", 2) }
            two.forEach { SongQueueManager.reserve(it) }
            // Removal also works by song code, not only by position.
            assertEquals(200, http("POST", "/api/queue/remove", """{"code":${two[0].code}}""").first)
            // An out-of-range position still answers 200 and leaves the queue unchanged.
            assertEquals(200, http("POST", "/api/queue/remove", """{"position":5}""").first)
            assertEquals(listOf(two[1].code), SongQueueManager.getQueue().map { it.code })
        } finally {
            // Stopping in finally frees port 8088 for the tests that follow.
            server.stop()
            SongQueueManager.clear()
        }
    }

    @Test
    fun roomCommandsMapToTheHandler() {
        standin.StandInServer.ensureStarted()
        val h = Recorder()
        val mgr = CloudRoomManager(RuntimeEnvironment.getApplication(), h)
        mgr.start()
        try {
            // Waits until the room server knows the manager's PIN before sending commands.
            waitFor("the room") { room("GET", mgr.roomPin).first == 200 }
            // Each command pairs with the call it must produce, and null means no call. CONTROL
            // works in upper case with cmd. A dial defaults to reserve. A play action plays even
            // without a mode. A reserve action reserves despite mode play. Code 0 is dropped. A
            // key value is sent as digits.
            val commands = listOf(
                """{"action":"CONTROL","cmd":"next"}""" to "control next",
                """{"action":"dial","code":"10001"}""" to "dial 10001 reserve",
                """{"action":"dial","code":10002,"mode":"play"}""" to "dial 10002 play",
                """{"action":"play","code":10003}""" to "dial 10003 play",
                """{"action":"reserve","code":10004,"mode":"play"}""" to "dial 10004 reserve",
                """{"action":"dial","code":0}""" to null,
                """{"action":"key","value":"77"}""" to "digits 77",
                """{"action":"digits","digits":"5"}""" to "digits 5",
                """{"action":"stop"}""" to "control stop")
            commands.forEach { room("POST", "${mgr.roomPin}/command", it.first) }
            val want = commands.mapNotNull { it.second }
            // Waits for at least as many calls as expected. The exact comparison below then checks
            // their content and order.
            waitFor("the commands") { h.calls.size >= want.size }
            assertEquals(want, h.calls)
        } finally {
            // Stops the manager in finally even when an assertion fails.
            mgr.stop()
        }
    }
}

/*
 * Runs a small HTTP server and a UDP discovery responder so a phone browser on the same network
 * can act as a remote for the karaoke player. start() launches two coroutines on an IO scope: one
 * accepts TCP connections and hands each to handleClient, and the other answers discovery
 * datagrams with the HTTP port. handleClient parses one request, routeRequest maps it to the song
 * database, the queue manager or the ActionHandler callbacks, and the JSON or HTML reply is
 * written back before the socket closes. stop() clears the running flag, closes both sockets to
 * unblock their loops, and cancels the scope.
 */
package com.selrovo.app.server

import android.content.Context
import android.os.Build
import android.util.Log
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Web remote controller for the karaoke player, served by a minimal HTTP server
 * built on plain Java sockets, plus a UDP discovery responder.
 *
 * PORTS:
 * - HTTP: Port 8088
 * - UDP discovery responder: Port 8089
 *
 * REST ENDPOINTS:
 * - GET  /api/status         : Returns the current player status.
 * - GET  /api/songs          : Returns paged/filtered songs ?q=&limit=&offset=&type=
 * - GET  /api/song/<code>    : Get single song by code.
 * - POST /api/dial           : Reserves or directly plays a song, JSON body {code, action}
 * - POST /api/key            : Sync live LED digits, JSON body {digits}
 * - POST /api/control        : Transport Commands (play_pause, next, replay, stop, key_minus, key_plus, key_reset, bgv, applause, cheer)
 * - GET  /api/queue          : View currently queued reserved songs
 * - POST /api/queue/remove   : Remove a queued song by position or code
 */
class KaraokeRemoteServer(
    private val context: Context,
    private val actionHandler: ActionHandler
) {

    /**
     * Callbacks into the player, invoked from IO-dispatcher coroutines, possibly from several
     * connections at once. The server maps each Boolean result to HTTP 200 with "success" or HTTP
     * 400 with "error". getCurrentStatus is returned verbatim by /api/status, and the served page
     * reads its current_song.code_formatted, current_song.title, status, key and queue_count
     * fields.
     */
    interface ActionHandler {
        fun onDialCode(code: Int, action: String): Boolean
        fun onControl(command: String): Boolean
        fun onSyncDigits(digits: String): Boolean
        fun getCurrentStatus(): JSONObject
    }

    /**
     * Every server coroutine and every per-client coroutine is a child of this scope.
     * SupervisorJob keeps a failure in one child from cancelling its siblings or the accept loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Assigned inside the launched coroutines once binding succeeds. stop() closes them so that
     * blocked accept() and receive() calls return.
     */
    private var tcpServerSocket: ServerSocket? = null
    private var udpSocket: DatagramSocket? = null
    /**
     * Guards start() against launching a second pair of loops. Both loops test it on every pass,
     * so clearing it lets them end after their socket closes.
     */
    private var isRunning = false

    companion object {
        private const val TAG = "KaraokeRemoteServer"
        /**
         * The served page uses relative URLs, so it talks to whatever host and port it was loaded
         * from. The discovery reply advertises this port.
         */
        const val HTTP_PORT = 8088
        const val UDP_DISCOVERY_PORT = 8089
    }

    /**
     * Returns at once: binding happens inside the coroutines, so a bind failure is only logged and
     * is never thrown to the caller.
     */
    fun start() {
        if (isRunning) return
        isRunning = true

        // 1. Initialize Raw Java TCP ServerSocket (Port 8088) with SO_REUSEADDR
        scope.launch {
            try {
                // The socket is created unbound so that SO_REUSEADDR can be set before bind, which
                // is the only point where it takes effect. InetSocketAddress(port) binds the
                // wildcard address, which listens on every interface.
                tcpServerSocket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(HTTP_PORT)) }
                Log.i(TAG, "KaraokeRemoteServer started on port $HTTP_PORT")

                // The loop ends once stop() clears isRunning or closes the socket. An exception
                // from a single accept is caught inside, so one bad connection does not end the
                // loop.
                while (isRunning && tcpServerSocket != null && !tcpServerSocket!!.isClosed) {
                    try {
                        val client = tcpServerSocket!!.accept()
                        // Each connection runs in its own coroutine, so a slow or stalled client
                        // cannot hold up accept() for the others.
                        scope.launch {
                            handleClient(client)
                        }
                    } catch (e: Exception) {
                        // After stop() closes the socket, accept() throws. With isRunning already
                        // false, the log is suppressed and the loop condition then ends the loop.
                        if (isRunning) Log.e(TAG, "Accept error", e)
                    }
                }
            } catch (e: Exception) {
                // Reached when bind fails, for example when another process holds the port. The
                // HTTP side then stays down while the UDP side may still run.
                Log.e(TAG, "Failed to bind HTTP server port $HTTP_PORT", e)
            }
        }

        // 2. Initialize Raw Java UDP Discovery Listener (Port 8089) with SO_REUSEADDR & Broadcast
        scope.launch {
            try {
                // The null argument is cast to SocketAddress to pick the constructor that creates
                // an unbound socket. This allows reuseAddress to be set before binding to the
                // wildcard address.
                udpSocket = DatagramSocket(null as SocketAddress?).apply { reuseAddress = true; bind(InetSocketAddress(UDP_DISCOVERY_PORT)) }
                // Enables SO_BROADCAST on the socket.
                udpSocket?.broadcast = true
                // One buffer is shared by every receive. A datagram longer than 1024 bytes is cut
                // to the buffer size, and the packet length bounds what is read from it, so stale
                // bytes from earlier datagrams are ignored.
                val buffer = ByteArray(1024)
                
                while (isRunning && udpSocket != null && !udpSocket!!.isClosed) {
                    // A fresh packet is built each pass because receive() shrinks a packet's
                    // length to the datagram just received. Reusing one packet would limit later
                    // datagrams to the size of the shortest earlier one.
                    val packet = DatagramPacket(buffer, buffer.size)
                    udpSocket!!.receive(packet)
                    
                    // trim() removes surrounding whitespace and trailing newlines, so
                    // "KARAOKE_REMOTE_SCAN\n" still matches. Only the packet.length bytes actually
                    // received are decoded.
                    val payload = String(packet.data, 0, packet.length).trim()
                    // Only these two prefixes get a reply. Any other datagram is dropped silently,
                    // and the loop waits for the next one.
                    if (payload.startsWith("KARAOKE_REMOTE_SCAN") || 
                        payload.startsWith("DISCOVER_KARAOKE_PRO")) {
                        
                        // The reply looks like
                        // {"type":"KARAOKE_PRO_HOST","port":8088,"device":"<model>","version":"1.0.0"}.
                        // A client combines the source address of this reply with the advertised
                        // port to reach the HTTP server.
                        val responseJson = JSONObject().apply {
                            put("type", "KARAOKE_PRO_HOST")
                            put("port", HTTP_PORT)
                            put("device", Build.MODEL ?: "Karaoke Pro")
                            put("version", "1.0.0")
                        }.toString()
                        
                        val responsePayload = responseJson.toByteArray(Charsets.UTF_8)
                        // The reply is unicast back to the sender's own address and port, so the
                        // scanning client's socket receives it directly.
                        val responsePacket = DatagramPacket(
                            responsePayload,
                            responsePayload.size,
                            packet.address,
                            packet.port
                        )
                        udpSocket?.send(responsePacket)
                    }
                }
            } catch (e: Exception) {
                // The catch sits outside the while, so any exception, including the one receive()
                // throws when stop() closes the socket, ends discovery for good. It is logged only
                // while the server is still meant to be running.
                if (isRunning) Log.e(TAG, "UDP Discovery error", e)
            }
        }
    }

    /**
     * The flag is cleared first so that the exceptions caused by closing the sockets are treated
     * as shutdown rather than logged as errors. Close failures are ignored.
     */
    fun stop() {
        isRunning = false
        try {
            tcpServerSocket?.close()
        } catch (e: Exception) {}
        try {
            udpSocket?.close()
        } catch (e: Exception) {}
        // Cancelling also cancels client handlers still in progress. A cancelled scope starts no
        // new coroutines.
        scope.cancel()
    }

    /**
     * Handles exactly one request per connection: it reads the request line, headers and optional
     * body, routes the request, writes the response, and always closes the socket in finally. Any
     * parse or I/O error ends the connection without a response.
     */
    private suspend fun handleClient(client: Socket) = withContext(Dispatchers.IO) {
        try {
            // A client that connects but stalls makes readLine() or read() throw after 8000 ms.
            // The outer catch swallows that, and finally closes the socket.
            client.soTimeout = 8000 // read timeout in milliseconds
            val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            // The writer does not auto-flush. It carries only the header text; the body bytes go
            // straight to the socket's output stream.
            val writer = PrintWriter(client.getOutputStream())
            
            // A connection closed before any line is sent returns here, and finally still closes
            // the socket.
            val requestLine = reader.readLine() ?: return@withContext
            // For "GET /api/status?q=test HTTP/1.1", parts[0] is "GET" and parts[1] is
            // "/api/status?q=test". The protocol version is not checked.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return@withContext
            
            // The method is upper-cased, so "post" matches the "POST" checks in routeRequest.
            val method = parts[0].uppercase()
            val fullPath = parts[1] // "/api/status?q=test"
            
            // Read Headers
            var contentLength = 0
            // Headers are read up to the blank line that ends them. Only Content-Length is used,
            // and if it appears more than once the last value wins.
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                if (line!!.isEmpty()) break
                val lowerLine = line!!.lowercase()
                if (lowerLine.startsWith("content-length:")) {
                    // "Content-Length: 42" is lower-cased to "content-length: 42", the text after
                    // the colon is trimmed to "42", and it parses to 42. A non-numeric value gives
                    // 0, which means no body is read.
                    contentLength = lowerLine.substringAfter(":").trim().toIntOrNull() ?: 0
                }
            }
            
            // Read Body if exists
            var bodyString = ""
            // The body is read from the same BufferedReader that consumed the headers, so
            // characters it has already buffered are not lost. The count is of characters returned
            // by the reader.
            if (contentLength > 0) {
                val bodyBuilder = StringBuilder()
                // The chunk size is capped at 8192. For contentLength 20000, the loop reads chunks
                // of at most 8192, 8192 and 3616. Hitting end of stream early stops with whatever
                // arrived.
                val charBuffer = CharArray(minOf(contentLength, 8192))
                var bytesRead = 0
                while (bytesRead < contentLength) {
                    val result = reader.read(charBuffer, 0, minOf(charBuffer.size, contentLength - bytesRead))
                    if (result == -1) break
                    bodyBuilder.append(charBuffer, 0, result)
                    bytesRead += result
                }
                bodyString = bodyBuilder.toString()
            }

            // A malformed request target makes URI throw. The outer catch then closes the
            // connection with no response.
            val uri = URI(fullPath)
            // uri.path is already percent-decoded. rawQuery is kept encoded so that
            // parseQueryParams can split on & and = before decoding each piece.
            val path = uri.path
            val query = uri.rawQuery
            val queryParams = parseQueryParams(query)

            // Routing and the handler callbacks run on this IO coroutine, so a slow database query
            // or callback delays only this connection.
            val response = routeRequest(method, path, queryParams, bodyString)

            // Write the response headers, then the body bytes
            val respBytes = response.body.toByteArray(Charsets.UTF_8)
            writer.print("HTTP/1.1 ${response.status} OK\r\n")
            writer.print("Content-Type: ${response.contentType}\r\n")
            // The length is the UTF-8 byte count, not the character count. A body of "é" is one
            // character but two bytes, and non-ASCII song titles and the page's emoji depend on
            // this.
            writer.print("Content-Length: ${respBytes.size}\r\n")
            // CORS headers go on every response, including errors and the OPTIONS preflight reply,
            // so pages from other origins can call the JSON endpoints.
            writer.print("Access-Control-Allow-Origin: *\r\n")
            writer.print("Access-Control-Allow-Headers: Content-Type\r\n")
            writer.print("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n")
            // The server handles one request per connection and closes it afterwards, so clients
            // must not reuse the socket.
            writer.print("Connection: close\r\n")
            writer.print("\r\n")
            // The flush is needed before the raw write below. Without it, the header text buffered
            // in the writer would reach the socket after the body bytes.
            writer.flush()
            
            client.getOutputStream().write(respBytes)
            client.getOutputStream().flush()
            
        } catch (e: Exception) {
            // Per-connection errors are ignored; the socket is closed below
        } finally {
            // The socket is closed on every path, including early returns and caught errors. A
            // failure while closing is ignored.
            try { client.close() } catch (e: Exception) {}
        }
    }

    /**
     * The status code, content type and body text that handleClient turns into the response. The
     * body is encoded as UTF-8 when it is written.
     */
    data class HttpResponse(val status: Int, val contentType: String, val body: String)

    /**
     * Checks run in order and the first match returns. OPTIONS is answered for any path before
     * anything else. The page, status, song-list, song and queue paths respond to any method.
     * dial, key, control and queue/remove require POST; with any other method they fall through to
     * the final 404.
     */
    private suspend fun routeRequest(method: String, path: String, params: Map<String, String>, body: String): HttpResponse {
        // CORS preflight
        if (method == "OPTIONS") {
            return HttpResponse(200, "application/json; charset=utf-8", "{}")
        }

        /**
         * "/", "/remote" and any path under "/r/" all serve the same page. Because of the relative
         * URLs inside it, the page works from each of these paths.
         */
        if (path == "/" || path == "/remote" || path.startsWith("/r/")) {
            return HttpResponse(200, "text/html; charset=utf-8", getWebRemoteHtml())
        }

        /**
         * The handler's JSON is sent as is, with no added "status" wrapper.
         */
        if (path == "/api/status") {
            val status = actionHandler.getCurrentStatus()
            return HttpResponse(200, "application/json; charset=utf-8", status.toString())
        }

        if (path == "/api/songs") {
            val query = params["q"] ?: ""
            // A limit outside 1 to 100 is clamped: "0" becomes 1 and "500" becomes 100. A missing
            // or non-numeric limit becomes 50. A negative offset becomes 0, and a non-numeric one
            // becomes 0.
            val limit = params["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            val offset = params["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val type = params["type"] ?: "all" // "all", "mtv", "ktv", "karaoke"

            val db = KaraokeDatabase.getInstance(context)
            // The raw type string goes to searchSongs unchanged. Only the total chosen below is
            // matched case-insensitively.
            val results = db.searchSongs(query, limit, offset, type)
            
            // Four count queries run on every list request, so each response can carry the totals
            // for all tabs at once. The page uses these to label its tab buttons.
            val totalAll = db.getTotalSongCount("all")
            val totalMtv = db.getTotalSongCount("mtv")
            val totalKtv = db.getTotalSongCount("ktv")
            val totalKaraoke = db.getTotalSongCount("karaoke")

            // total_songs is the count for the requested type. Any value other than mtv, ktv or
            // karaoke, including a misspelling, reports the overall total.
            val totalFiltered = when (type.lowercase()) {
                "mtv" -> totalMtv
                "ktv" -> totalKtv
                "karaoke" -> totalKaraoke
                else -> totalAll
            }
            
            val resJson = JSONObject()
            resJson.put("status", "success")
            resJson.put("total_songs", totalFiltered)
            resJson.put("total_all", totalAll)
            resJson.put("total_mtv", totalMtv)
            resJson.put("total_ktv", totalKtv)
            resJson.put("total_karaoke", totalKaraoke)
            resJson.put("type", type)
            // count is the number of songs in this page of results; total_songs is the size of the
            // whole filtered set, which a client can use to decide the next offset.
            resJson.put("count", results.size)
            
            val songsArr = JSONArray()
            results.forEach { song: Song ->
                val item = JSONObject()
                item.put("code", song.code)
                item.put("title", song.title)
                item.put("singer", song.singer)
                item.put("ext", song.ext)
                item.put("is_favorite", song.isFavorite)
                item.put("is_ktv", song.isKtv)
                item.put("is_mtv", song.isMtv)
                songsArr.put(item)
            }
            resJson.put("songs", songsArr)

            return HttpResponse(200, "application/json; charset=utf-8", resJson.toString())
        }

        if (path.startsWith("/api/song/")) {
            // uri.path is already decoded, so "/api/song/%20123" arrives as " 123" and trim()
            // yields "123". Leading zeros parse away, so "00123" becomes code 123.
            val codeStr = path.removePrefix("/api/song/").trim()
            // Codes that are not numeric, or are too large for Int, get a 400 before the database
            // is touched.
            val code = codeStr.toIntOrNull() ?: return HttpResponse(400, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":\"Invalid code\"}")
            
            val db = KaraokeDatabase.getInstance(context)
            val song = db.getSongByCode(code)
            // This single-song reply carries only code, title, singer and ext, fewer fields than
            // the list endpoint. The page's LED preview shows title and singer from it.
            return if (song != null) {
                val resJson = JSONObject()
                resJson.put("status", "success")
                val item = JSONObject()
                item.put("code", song.code)
                item.put("title", song.title)
                item.put("singer", song.singer)
                item.put("ext", song.ext)
                resJson.put("song", item)
                HttpResponse(200, "application/json; charset=utf-8", resJson.toString())
            } else {
                HttpResponse(404, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":\"Song not found\"}")
            }
        }

        if (path == "/api/dial" && method == "POST") {
            return try {
                // An empty or non-JSON body, or a missing or non-integer "code", throws here. The
                // catch turns that into a 400 carrying the exception message.
                val reqJson = JSONObject(body)
                val code = reqJson.getInt("code")
                // action defaults to "play" when absent and is passed to the handler without
                // checking its value.
                val action = reqJson.optString("action", "play") // "play" or "reserve"
                
                val success = actionHandler.onDialCode(code, action)
                val resJson = JSONObject()
                resJson.put("status", if (success) "success" else "error")
                resJson.put("action", action)
                resJson.put("code", code)
                
                // The handler's false result becomes a 400. The page treats any non-success status
                // as an error and shows an alert.
                val httpStatus = if (success) 200 else 400
                HttpResponse(httpStatus, "application/json; charset=utf-8", resJson.toString())
            } catch (e: Exception) {
                // JSONObject.quote escapes the message into a valid JSON string. A null message
                // becomes the text "null" through toString().
                HttpResponse(400, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":${JSONObject.quote(e.message.toString())}}")
            }
        }

        if (path == "/api/key" && method == "POST") {
            return try {
                val reqJson = JSONObject(body)
                // digits is optional and defaults to "". The page sends "" to clear the mirrored
                // display.
                val digits = reqJson.optString("digits", "")
                val success = actionHandler.onSyncDigits(digits)
                
                val resJson = JSONObject()
                resJson.put("status", if (success) "success" else "error")
                resJson.put("digits", digits)
                
                val httpStatus = if (success) 200 else 400
                HttpResponse(httpStatus, "application/json; charset=utf-8", resJson.toString())
            } catch (e: Exception) {
                HttpResponse(400, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":${JSONObject.quote(e.message.toString())}}")
            }
        }

        if (path == "/api/control" && method == "POST") {
            return try {
                val reqJson = JSONObject(body)
                // getString throws when "command" is missing, which leads to a 400. Command names
                // are not checked here; whether one is accepted is up to onControl.
                val cmd = reqJson.getString("command")
                val success = actionHandler.onControl(cmd)
                
                val resJson = JSONObject()
                resJson.put("status", if (success) "success" else "error")
                resJson.put("command", cmd)
                
                val httpStatus = if (success) 200 else 400
                HttpResponse(httpStatus, "application/json; charset=utf-8", resJson.toString())
            } catch (e: Exception) {
                HttpResponse(400, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":${JSONObject.quote(e.message.toString())}}")
            }
        }

        if (path == "/api/queue") {
            // Like the other endpoints, this reads SongQueueManager.getQueue() directly rather
            // than going through the ActionHandler.
            val queue = SongQueueManager.getQueue()
            val resJson = JSONObject()
            resJson.put("status", "success")
            resJson.put("count", queue.size)
            val arr = JSONArray()
            queue.forEach { song: Song ->
                val item = JSONObject()
                item.put("code", song.code)
                item.put("title", song.title)
                item.put("singer", song.singer)
                arr.put(item)
            }
            resJson.put("queue", arr)
            return HttpResponse(200, "application/json; charset=utf-8", resJson.toString())
        }

        if (path == "/api/queue/remove" && method == "POST") {
            return try {
                val reqJson = JSONObject(body)
                // A missing field reads as -1, and a present but non-numeric one also falls back
                // to -1.
                val position = reqJson.optInt("position", -1)
                val code = reqJson.optInt("code", -1)
                
                // position takes precedence: 0 is a valid position, and code is consulted only
                // when position is absent or negative. A code match removes only the first queued
                // entry with that code.
                if (position >= 0) {
                    SongQueueManager.remove(position)
                } else if (code > 0) {
                    val idx = SongQueueManager.getQueue().indexOfFirst { it.code == code }
                    if (idx >= 0) {
                        SongQueueManager.remove(idx)
                    }
                }
                // Success is reported even when neither field was usable or no queued song matched
                // the code. Exceptions thrown by SongQueueManager.remove become a 400.
                HttpResponse(200, "application/json; charset=utf-8", "{\"status\":\"success\"}")
            } catch (e: Exception) {
                HttpResponse(400, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":${JSONObject.quote(e.message.toString())}}")
            }
        }

        return HttpResponse(404, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":\"Endpoint not found\"}")
    }

    /**
     * Splits the still-encoded query on & and =, then decodes the key and value separately. Given
     * "q=a%26b&limit=10", it yields q="a&b" and limit="10". "flag" or "a=b=c" are skipped because
     * they do not split into exactly two parts, while "q=" gives an empty value. A repeated key
     * keeps its last value, and + decodes to a space.
     */
    private fun parseQueryParams(query: String?): Map<String, String> {
        if (query.isNullOrEmpty()) return emptyMap()
        val map = mutableMapOf<String, String>()
        val pairs = query.split("&")
        for (pair in pairs) {
            val kv = pair.split("=")
            if (kv.size == 2) {
                // Malformed percent escapes make URLDecoder throw. That propagates up to
                // handleClient's catch, and the connection closes without a reply.
                val key = URLDecoder.decode(kv[0], "UTF-8")
                val value = URLDecoder.decode(kv[1], "UTF-8")
                map[key] = value
            }
        }
        return map
    }

    fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isLoopback && networkInterface.isUp) {
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val addr = addresses.nextElement()
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            return addr.hostAddress ?: "127.0.0.1"
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return "127.0.0.1"
    }

    /**
     * Builds the single-page remote. The keypad holds up to six digits. Each change fetches
     * /api/song/<digits> for a title preview and posts the digits to /api/key. PLAY and RESERVE
     * post the code to /api/dial and clear the digits on success. The page polls /api/status every
     * 1500 ms. The songbook searches /api/songs with limit 40 and the selected tab type, after a
     * 250 ms pause in typing. The queue view removes entries through /api/queue/remove by their
     * index in the list last loaded.
     */
    private fun getWebRemoteHtml(): String {
        // This is a Kotlin raw string, so the \' sequences reach the browser unchanged as
        // JavaScript escapes. A $ followed by a name or brace would be interpolated by Kotlin; the
        // page text contains none. The LED pads digits on the right for display only: entering
        // "12" shows "120000" but looks up and dials code 12.
        return """<!DOCTYPE html>
<html lang="tl">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<title>Karaoke Pro Remote</title>
<style>
* { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif; user-select: none; }
body { background: #0b0f19; color: #fff; padding: 12px; display: flex; flex-direction: column; min-height: 100vh; max-width: 480px; margin: 0 auto; }
.header { background: #131b2e; border: 1px solid #1e293b; border-radius: 12px; padding: 10px 14px; margin-bottom: 10px; display: flex; justify-content: space-between; align-items: center; }
.status-dot { width: 10px; height: 10px; border-radius: 50%; background: #10b981; display: inline-block; margin-right: 6px; }
.now-playing { font-size: 13px; font-weight: bold; color: #38bdf8; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; max-width: 220px; }
.badges { display: flex; gap: 6px; }
.badge { background: #0284c7; color: #fff; font-size: 11px; font-weight: bold; padding: 4px 8px; border-radius: 6px; }
.badge-gold { background: #f59e0b; color: #000; }
.led-box { background: #050811; border: 2px solid #1e293b; border-radius: 14px; padding: 12px; text-align: center; margin-bottom: 10px; }
.led-digits { font-family: monospace; font-size: 48px; font-weight: 900; letter-spacing: 5px; color: #facc15; }
.led-digits.active { color: #00e5ff; }
.led-preview { font-size: 13px; color: #94a3b8; margin-top: 4px; min-height: 18px; font-weight: 500; }
.led-preview.match { color: #10b981; font-weight: bold; }
.keypad { display: grid; grid-template-columns: repeat(3, 1fr); gap: 8px; margin-bottom: 10px; }
.btn { border: none; border-radius: 10px; font-weight: bold; font-size: 20px; padding: 13px 0; cursor: pointer; transition: transform 0.08s, opacity 0.08s; outline: none; }
.btn:active { transform: scale(0.96); opacity: 0.85; }
.btn-num { background: #1e293b; color: #f8fafc; font-size: 22px; box-shadow: 0 3px 0 #0f172a; }
.btn-del { background: #334155; color: #ef4444; font-size: 14px; }
.btn-clear { background: #334155; color: #f59e0b; font-size: 14px; }
.btn-action-row { display: grid; grid-template-columns: 1fr 1fr; gap: 8px; margin-bottom: 10px; }
.btn-play { background: #0284c7; color: #fff; font-size: 16px; padding: 13px 0; box-shadow: 0 3px 0 #0369a1; }
.btn-reserve { background: #f59e0b; color: #000; font-size: 16px; padding: 13px 0; box-shadow: 0 3px 0 #d97706; }
.controls-grid { display: grid; grid-template-columns: repeat(4, 1fr); gap: 6px; margin-bottom: 10px; }
.btn-ctrl { background: #131b2e; color: #cbd5e1; font-size: 11px; padding: 10px 4px; border: 1px solid #1e293b; border-radius: 8px; }
.btn-ctrl.danger { background: #7f1d1d; color: #fca5a5; }
.bottom-nav { display: grid; grid-template-columns: 1fr 1fr; gap: 8px; margin-top: auto; padding-top: 4px; }
.btn-nav { background: #0f172a; border: 1px solid #38bdf8; color: #38bdf8; padding: 12px; border-radius: 10px; font-size: 14px; font-weight: bold; }
.modal { display: none; position: fixed; inset: 0; background: rgba(0,0,0,0.88); z-index: 100; flex-direction: column; padding: 14px; }
.modal.open { display: flex; }
.modal-header { display: flex; justify-content: space-between; align-items: center; margin-bottom: 10px; }
.modal-search { width: 100%; padding: 12px; border-radius: 8px; border: 1px solid #334155; background: #0f172a; color: #fff; font-size: 16px; margin-bottom: 10px; }
.modal-list { overflow-y: auto; flex: 1; }
.song-row { background: #131b2e; border: 1px solid #1e293b; border-radius: 8px; padding: 10px; margin-bottom: 6px; display: flex; justify-content: space-between; align-items: center; }
.song-code { color: #f59e0b; font-weight: bold; font-size: 13px; margin-right: 8px; font-family: monospace; }
.song-title { font-weight: bold; font-size: 14px; }
.song-singer { font-size: 12px; color: #94a3b8; }
.song-btns { display: flex; gap: 6px; }
.btn-mini { padding: 6px 10px; border-radius: 6px; font-size: 12px; border: none; font-weight: bold; cursor: pointer; }
.btn-mini-play { background: #0284c7; color: #fff; }
.btn-mini-res { background: #f59e0b; color: #000; }
</style>
</head>
<body>
<div class="header">
  <div>
    <span class="status-dot"></span>
    <span class="now-playing" id="lblNowPlaying">Naglo-load...</span>
  </div>
  <div class="badges">
    <span class="badge" id="lblKey">KEY: 0</span>
    <span class="badge badge-gold" id="lblQueue">QUEUE: 0</span>
  </div>
</div>
<div class="led-box">
  <div class="led-digits" id="ledDigits">000000</div>
  <div class="led-preview" id="ledPreview">Pindutin ang numero ng kanta</div>
</div>
<div class="keypad">
  <button class="btn btn-num" onclick="pressDigit('1')">1</button>
  <button class="btn btn-num" onclick="pressDigit('2')">2</button>
  <button class="btn btn-num" onclick="pressDigit('3')">3</button>
  <button class="btn btn-num" onclick="pressDigit('4')">4</button>
  <button class="btn btn-num" onclick="pressDigit('5')">5</button>
  <button class="btn btn-num" onclick="pressDigit('6')">6</button>
  <button class="btn btn-num" onclick="pressDigit('7')">7</button>
  <button class="btn btn-num" onclick="pressDigit('8')">8</button>
  <button class="btn btn-num" onclick="pressDigit('9')">9</button>
  <button class="btn btn-clear" onclick="pressClear()">CLEAR</button>
  <button class="btn btn-num" onclick="pressDigit('0')">0</button>
  <button class="btn btn-del" onclick="pressDel()">DEL</button>
</div>
<div class="btn-action-row">
  <button class="btn btn-reserve" onclick="doDial('reserve')">★ RESERVE</button>
  <button class="btn btn-play" onclick="doDial('play')">▶ PLAY</button>
</div>
<div class="controls-grid">
  <button class="btn btn-ctrl" onclick="sendCmd('replay')">⏮ REPLAY</button>
  <button class="btn btn-ctrl" onclick="sendCmd('play_pause')">⏯ PAUSE</button>
  <button class="btn btn-ctrl danger" onclick="sendCmd('next')">⏭ NEXT</button>
  <button class="btn btn-ctrl danger" onclick="sendCmd('stop')">⏹ STOP</button>
  <button class="btn btn-ctrl" onclick="sendCmd('key_minus')">♭ KEY -</button>
  <button class="btn btn-ctrl" onclick="sendCmd('key_reset')">KEY 0</button>
  <button class="btn btn-ctrl" onclick="sendCmd('key_plus')">♯ KEY +</button>
  <button class="btn btn-ctrl" onclick="sendCmd('bgv')">🎬 VIDEO</button>
  <button class="btn btn-ctrl" onclick="sendCmd('applause')">👏 PALAKPAK</button>
  <button class="btn btn-ctrl" onclick="sendCmd('cheer')">🎉 CHEER</button>
</div>
<div class="bottom-nav">
  <button class="btn btn-nav" onclick="openSongbook()">📖 SONGBOOK</button>
  <button class="btn btn-nav" onclick="openQueue()">📋 QUEUE</button>
</div>

<!-- Songbook Modal -->
<div class="modal" id="modalSongbook">
  <div class="modal-header">
    <h3 id="lblSongbookTitle">📖 Songbook</h3>
    <button class="btn-mini btn-mini-res" onclick="closeModal('modalSongbook')">Isara ✕</button>
  </div>
  <div style="display:flex; gap:8px; margin-bottom:10px;">
    <button class="btn" id="btnTabAll" onclick="switchSongTab('all')" style="flex:1;font-size:13px;padding:8px 0;background:#1e293b;color:#38bdf8;border:1px solid #38bdf8;border-radius:8px;">🎤 LAHAT</button>
    <button class="btn" id="btnTabMtv" onclick="switchSongTab('mtv')" style="flex:1;font-size:13px;padding:8px 0;background:#0f172a;color:#94a3b8;border:1px solid #334155;border-radius:8px;">🎬 MTV</button>
    <button class="btn" id="btnTabKtv" onclick="switchSongTab('ktv')" style="flex:1;font-size:13px;padding:8px 0;background:#0f172a;color:#94a3b8;border:1px solid #334155;border-radius:8px;">🎤 KTV</button>
  </div>
  <input type="text" class="modal-search" id="txtSearch" placeholder="Mag-type ng pamagat o singer..." oninput="onSearchInput()">
  <div class="modal-list" id="listSongbook"></div>
</div>

<!-- Queue Modal -->
<div class="modal" id="modalQueue">
  <div class="modal-header">
    <h3>📋 Nakapilang Kanta</h3>
    <button class="btn-mini btn-mini-res" onclick="closeModal('modalQueue')">Isara ✕</button>
  </div>
  <div class="modal-list" id="listQueue"></div>
</div>

<script>
let digits = '';
let matchedSong = null;
let searchTimer = null;
let currentSongTab = 'all';

function switchSongTab(tab) {
  currentSongTab = tab;
  document.getElementById('btnTabAll').style.background = tab === 'all' ? '#1e293b' : '#0f172a';
  document.getElementById('btnTabAll').style.color = tab === 'all' ? '#38bdf8' : '#94a3b8';
  document.getElementById('btnTabAll').style.borderColor = tab === 'all' ? '#38bdf8' : '#334155';
  document.getElementById('btnTabMtv').style.background = tab === 'mtv' ? '#1e293b' : '#0f172a';
  document.getElementById('btnTabMtv').style.color = tab === 'mtv' ? '#f59e0b' : '#94a3b8';
  document.getElementById('btnTabMtv').style.borderColor = tab === 'mtv' ? '#f59e0b' : '#334155';
  document.getElementById('btnTabKtv').style.background = tab === 'ktv' ? '#1e293b' : '#0f172a';
  document.getElementById('btnTabKtv').style.color = tab === 'ktv' ? '#10b981' : '#94a3b8';
  document.getElementById('btnTabKtv').style.borderColor = tab === 'ktv' ? '#10b981' : '#334155';
  document.getElementById('txtSearch').placeholder = tab === 'ktv' ? 'Maghanap sa mga KTV Videos...' : (tab === 'mtv' ? 'Maghanap sa mga MTV Videos...' : 'Mag-type ng pamagat o singer...');
  onSearchInput();
}

function updateLed() {
  const el = document.getElementById('ledDigits');
  const prev = document.getElementById('ledPreview');
  if (!digits) {
    el.innerText = '000000';
    el.className = 'led-digits';
    prev.innerText = 'Pindutin ang numero ng kanta';
    prev.className = 'led-preview';
    matchedSong = null;
    return;
  }
  el.innerText = digits.padEnd(6, '0');
  el.className = 'led-digits active';
  fetch('/api/song/' + digits)
    .then(r => r.json())
    .then(data => {
      if (data.status === 'success' && data.song) {
        matchedSong = data.song;
        prev.innerText = data.song.title + ' • ' + data.song.singer;
        prev.className = 'led-preview match';
      } else {
        matchedSong = null;
        prev.innerText = digits.length >= 5 ? 'WALA SA LISTAHAN' : 'Naghahanap...';
        prev.className = 'led-preview';
      }
    }).catch(() => {});
}

function syncDigitsToTv(d) {
  fetch('/api/key', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({digits: d})
  }).catch(() => {});
}

function pressDigit(d) { if (digits.length < 6) { digits += d; updateLed(); syncDigitsToTv(digits); } }
function pressDel() { digits = digits.slice(0, -1); updateLed(); syncDigitsToTv(digits); }
function pressClear() { digits = ''; updateLed(); syncDigitsToTv(''); }

function doDial(action) {
  if (!digits) return alert('Mag-type muna ng song code');
  fetch('/api/dial', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({code: parseInt(digits), action: action})
  }).then(r => r.json()).then(res => {
    if (res.status === 'success') {
      digits = '';
      updateLed();
      syncDigitsToTv('');
    } else alert('Error: ' + (res.message || 'Hindi nahanap ang kanta'));
  }).catch(e => alert('Koneksyon error: ' + e));
}

function sendCmd(cmd) {
  fetch('/api/control', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({command: cmd})
  }).catch(() => {});
}

function pollStatus() {
  fetch('/api/status').then(r => r.json()).then(data => {
    const lbl = document.getElementById('lblNowPlaying');
    if (data.current_song) {
      lbl.innerText = '#' + data.current_song.code_formatted + ' ' + data.current_song.title;
    } else {
      lbl.innerText = data.status === 'playing' ? 'Tumutugtog' : 'Idle Standby';
    }
    document.getElementById('lblKey').innerText = 'KEY: ' + (data.key > 0 ? '+' + data.key : data.key);
    document.getElementById('lblQueue').innerText = 'QUEUE: ' + data.queue_count;
  }).catch(() => {
    document.getElementById('lblNowPlaying').innerText = 'Offline (Suriin ang Wi-Fi)';
  });
}
setInterval(pollStatus, 1500);
pollStatus();

function openSongbook() {
  document.getElementById('modalSongbook').className = 'modal open';
  onSearchInput();
}
function openQueue() {
  document.getElementById('modalQueue').className = 'modal open';
  loadQueue();
}
function closeModal(id) { document.getElementById(id).className = 'modal'; }

function onSearchInput() {
  clearTimeout(searchTimer);
  searchTimer = setTimeout(() => {
    const q = document.getElementById('txtSearch').value.trim();
    fetch('/api/songs?q=' + encodeURIComponent(q) + '&limit=40&type=' + currentSongTab)
      .then(r => r.json()).then(data => {
        if (data.total_all) document.getElementById('btnTabAll').innerText = '🎤 LAHAT (' + data.total_all + ')';
        if (data.total_mtv) document.getElementById('btnTabMtv').innerText = '🎬 MTV (' + data.total_mtv + ')';
        if (data.total_ktv) document.getElementById('btnTabKtv').innerText = '🎤 KTV (' + data.total_ktv + ')';
        document.getElementById('lblSongbookTitle').innerText = currentSongTab === 'ktv' ? '🎤 KTV Videos (' + (data.total_songs || 0) + ')' : (currentSongTab === 'mtv' ? '🎬 MTV Videos (' + (data.total_songs || 0) + ')' : '📖 Songbook (' + (data.total_songs || 0) + ')');
        const list = document.getElementById('listSongbook');
        list.innerHTML = '';
        (data.songs || []).forEach(s => {
          const div = document.createElement('div');
          div.className = 'song-row';
          const typeBadge = s.is_ktv ? '<span style="background:#10b981;color:#000;font-size:10px;padding:2px 5px;border-radius:4px;margin-right:6px;font-weight:bold;">KTV</span>' : (s.is_mtv ? '<span style="background:#f59e0b;color:#000;font-size:10px;padding:2px 5px;border-radius:4px;margin-right:6px;font-weight:bold;">MTV</span>' : '');
          div.innerHTML = '<div><span class="song-code">#' + s.code + '</span>' + typeBadge + '<span class="song-title">' + s.title + '</span><div class="song-singer">' + s.singer + '</div></div><div class="song-btns"><button class="btn-mini btn-mini-res" onclick="dialDirect(' + s.code + ', \'reserve\')">Reserve</button><button class="btn-mini btn-mini-play" onclick="dialDirect(' + s.code + ', \'play\')">Play</button></div>';
          list.appendChild(div);
        });
      });
  }, 250);
}

function dialDirect(code, act) {
  fetch('/api/dial', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({code: code, action: act})
  }).then(() => {
    closeModal('modalSongbook');
    closeModal('modalQueue');
  });
}

function loadQueue() {
  fetch('/api/queue').then(r => r.json()).then(data => {
    const list = document.getElementById('listQueue');
    list.innerHTML = '';
    if (!data.queue || data.queue.length === 0) {
      list.innerHTML = '<div style="text-align:center;color:#64748b;padding:20px;">Walang nakapilang kanta</div>';
      return;
    }
    data.queue.forEach((s, idx) => {
      const div = document.createElement('div');
      div.className = 'song-row';
      div.innerHTML = '<div><span class="song-code">#' + s.code + '</span><span class="song-title">' + s.title + '</span><div class="song-singer">' + s.singer + '</div></div><div class="song-btns"><button class="btn-mini btn-mini-res" onclick="removeQueue(' + idx + ')">Burahin</button><button class="btn-mini btn-mini-play" onclick="dialDirect(' + s.code + ', \'play\')">Play Now</button></div>';
      list.appendChild(div);
    });
  });
}

function removeQueue(pos) {
  fetch('/api/queue/remove', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({position: pos})
  }).then(() => loadQueue());
}
</script>
</body>
</html>"""
    }

}

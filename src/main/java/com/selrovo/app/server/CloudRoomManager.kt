/*
 * Keeps a four-digit room PIN in shared preferences, registers it with a remote service and, once
 * started, repeatedly posts the local status and runs the commands sent back in each reply.
 * start() launches one coroutine that registers first, then loops: it reads the status on the main
 * thread, posts it on the IO dispatcher and hands any returned commands to the ActionHandler on
 * the main thread. Three failed syncs in a row trigger a new registration, which may replace the
 * PIN with one assigned by the server and notify onPinChangedListener. stop() clears the running
 * flag and cancels the loop.
 */
package com.selrovo.app.server

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers a room PIN with the cloud service, periodically posts the local status to it
 * and executes the remote commands returned by the service.
 */
class CloudRoomManager(
    private val context: Context,
    private val actionHandler: KaraokeRemoteServer.ActionHandler
) {
    companion object {
        private const val TAG = "CloudRoomManager"
        private const val PREFS_NAME = "karaoke_settings"
        private const val KEY_ROOM_PIN = "cloud_room_pin"
        private const val CLOUD_BASE_URL = "https://remote-rooms.example"
        /**
         * The delay is applied after each iteration, so syncs start at least 1.2 s apart plus the
         * time each request takes.
         */
        private const val SYNC_INTERVAL_MS = 1200L
    }

    /**
     * stop() cancels only syncJob and not this scope, so start() can launch a new loop later.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var syncJob: Job? = null
    /**
     * Set by start() and cleared by stop(); the loop checks it before each iteration.
     */
    private var isRunning = false

    /**
     * Replaced at runtime only by registerRoom(), so the remote URL and the sync path follow a PIN
     * the server assigns.
     */
    var roomPin: String = ""
        private set

    /**
     * Not called for the initial PIN, only when registration adopts a different one.
     */
    var onPinChangedListener: ((String) -> Unit)? = null

    init {
        initRoomPin()
    }

    private fun initRoomPin() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var pin = prefs.getString(KEY_ROOM_PIN, null)
        // A stored value is kept only if it is exactly four digits; "0042" passes, while "12a4" or
        // "12345" is replaced.
        if (pin.isNullOrEmpty() || !pin.matches(Regex("^\\d{4}$"))) {
            // Generate a random 4-digit pin
            pin = String.format("%04d", (1000..9999).random())
            prefs.edit().putString(KEY_ROOM_PIN, pin).apply()
        }
        roomPin = pin
        Log.i(TAG, "Initialized Room PIN: $roomPin")
    }

    /**
     * Return the public web remote url for this room
     */
    fun getWebRemoteUrl(): String {
        // Built from the current roomPin, so callers should read it again after
        // onPinChangedListener fires.
        return "https://remote-rooms.example/remote?pin=$roomPin"
    }

    /**
     * Register the room and start the status sync loop
     */
    fun start() {
        // A second call while the loop is running does nothing.
        if (isRunning) return
        isRunning = true

        syncJob = scope.launch {
            Log.i(TAG, "Starting CloudRoomManager loop for Room #$roomPin")
            // 1. Register self
            registerRoom()

            // 2. Loop status synchronization
            var consecutiveFailures = 0
            while (isActive && isRunning) {
                try {
                    // Read the current local state on the main thread
                    val statusObj = withContext(Dispatchers.Main) {
                        try {
                            actionHandler.getCurrentStatus()
                        } catch (e: Exception) {
                            // If the handler throws, the sync still posts {"state":{}}, which
                            // keeps the room alive on the server.
                            JSONObject()
                        }
                    }

                    // Perform sync post
                    val success = performSync(statusObj)
                    if (success) {
                        consecutiveFailures = 0
                    } else {
                        // Example: three failed syncs in a row call registerRoom() on the third,
                        // and the counter resets to 0 whether or not that registration succeeds.
                        consecutiveFailures++
                        if (consecutiveFailures >= 3) {
                            // Re-register after three failed syncs in a row
                            registerRoom()
                            consecutiveFailures = 0
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation raised inside the try, such as during withContext, ends the
                    // loop here rather than being logged as an error.
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "Sync loop iteration error: ${e.message}")
                }

                // Outside the try, so cancellation during the wait ends the coroutine directly.
                delay(SYNC_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        isRunning = false
        // Cancellation takes effect at the next suspension point; a blocking request already in
        // progress finishes or times out first.
        syncJob?.cancel()
        syncJob = null
    }

    /**
     * Posts {"pin","name"} and returns true for any 2xx status, even if the body is not JSON; a
     * body starting with "{" that fails to parse makes it return false.
     */
    private suspend fun registerRoom(): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val urlStr = "$CLOUD_BASE_URL/api/room/create"
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 SelroVoApp")

            val postData = JSONObject().apply {
                put("pin", roomPin)
                put("name", Build.MODEL ?: "Karaoke Pro TV")
            }

            // Closing the writer closes the request stream before the response code is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(postData.toString())
                writer.flush()
            }

            val code = conn.responseCode
            if (code in 200..299) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                Log.i(TAG, "Room #$roomPin registered successfully: $resp")

                // Adopt the PIN assigned by the server if it differs from the local one
                if (resp.trim().startsWith("{")) {
                    val json = JSONObject(resp)
                    val serverPin = json.optString("pin")
                    // Example: local "4821" and server "0375" causes the server PIN to be adopted;
                    // "375" or "4821" leaves the PIN unchanged.
                    if (!serverPin.isNullOrEmpty() && serverPin.matches(Regex("^\\d{4}$")) && serverPin != roomPin) {
                        Log.i(TAG, "Updating local roomPin to match cloud server assigned PIN: $roomPin -> $serverPin")
                        roomPin = serverPin
                        // Persist
                        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit().putString(KEY_ROOM_PIN, serverPin).apply()
                        // Notify the listener on the main thread
                        withContext(Dispatchers.Main) {
                            onPinChangedListener?.invoke(roomPin)
                        }
                    }
                }
                return@withContext true
            } else {
                Log.w(TAG, "Room register returned response code: $code")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register room #$roomPin: ${e.message}")
            return@withContext false
        } finally {
            // Runs on every path, including early returns and exceptions.
            conn?.disconnect()
        }
    }

    /**
     * Sends the status wrapped as {"state": ...}; any commands in a 2xx reply are run before it
     * returns true.
     */
    private suspend fun performSync(statusObj: JSONObject): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Reads roomPin on each call, so after a PIN change syncs go to the new room path.
            val urlStr = "$CLOUD_BASE_URL/api/room/$roomPin/sync"
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4000
            conn.readTimeout = 6000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 SelroVoApp")

            val reqBody = JSONObject().apply {
                put("state", statusObj)
            }

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(reqBody.toString())
                writer.flush()
            }

            val code = conn.responseCode
            if (code in 200..299) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                if (responseText.trim().startsWith("{")) {
                    val resJson = JSONObject(responseText)
                    val commands = resJson.optJSONArray("commands")
                    if (commands != null && commands.length() > 0) {
                        processCommands(commands)
                    }
                }
                return@withContext true
            } else {
                Log.w(TAG, "Sync returned HTTP $code")
                return@withContext false
            }
        } catch (e: Exception) {
            // Network failures are logged only at verbose level; repeated failures are handled by
            // the caller's failure counter.
            Log.v(TAG, "Sync connection note: ${e.message}")
            return@withContext false
        } finally {
            conn?.disconnect()
        }
    }

    private suspend fun processCommands(commands: JSONArray) {
        for (i in 0 until commands.length()) {
            // Entries that are not JSON objects are skipped, and the action name is compared in
            // lower case.
            val cmd = commands.optJSONObject(i) ?: continue
            val action = cmd.optString("action", "").lowercase()
            Log.i(TAG, "Processing remote command: $action -> $cmd")

            // Each command switches to the main thread separately, and an exception in one is
            // logged without stopping the rest.
            withContext(Dispatchers.Main) {
                try {
                    when (action) {
                        "control" -> {
                            // "command" takes precedence over "cmd"; an empty result sends
                            // nothing.
                            val subCmd = cmd.optString("command", cmd.optString("cmd", ""))
                            if (subCmd.isNotEmpty()) {
                                actionHandler.onControl(subCmd)
                            }
                        }
                        "dial", "play", "reserve" -> {
                            // Accepts a number or a numeric string: 12.7 becomes 12, "105" becomes
                            // 105, and "abc" or a missing field becomes 0, which is then ignored.
                            val code = cmd.opt("code").let {
                                when (it) {
                                    is Number -> it.toInt()
                                    is String -> it.toIntOrNull() ?: 0
                                    else -> 0
                                }
                            }
                            val actionType = if (action == "dial") {
                                // For "dial", the mode comes from "mode", then "action_type",
                                // defaulting to "reserve"; {"action":"dial","code":"105"} gives
                                // onDialCode(105, "reserve").
                                cmd.optString("mode", cmd.optString("action_type", "reserve"))
                            } else {
                                action
                            }
                            if (code > 0) {
                                actionHandler.onDialCode(code, actionType)
                            }
                        }
                        "digits", "key" -> {
                            val digits = cmd.optString("digits", cmd.optString("value", ""))
                            // Forwarded even when empty, because neither field being present
                            // yields "".
                            actionHandler.onSyncDigits(digits)
                        }
                        else -> {
                            if (action.isNotEmpty()) {
                                // Any other non-empty action is passed through as a control name,
                                // so {"action":"Pause"} becomes onControl("pause").
                                actionHandler.onControl(action)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error executing command: $action", e)
                }
            }
        }
    }
}

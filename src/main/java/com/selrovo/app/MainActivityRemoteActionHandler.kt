/*
 * Receives commands from the karaoke remote server, runs them against the activity, and answers
 * status requests. The dial-code, control and digit-sync handlers post their work with
 * runOnUiThread and return true right away, so the result never shows whether a command was
 * recognised or worked. Control commands check whether the background manager is in MTV mode and
 * then act on either it or the MIDI player. Status is assembled from activity state, the shared
 * SongQueueManager queue and the remote server's address.
 */
package com.selrovo.app

import androidx.lifecycle.lifecycleScope
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.server.KaraokeRemoteServer
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the activity and reads or changes its fields, player, background manager and views
 * directly for every action.
 */
class MainActivityRemoteActionHandler(private val activity: MainActivity) : KaraokeRemoteServer.ActionHandler {

    override fun onDialCode(code: Int, action: String): Boolean {
        activity.runOnUiThread {
            // handleRemoteDialCode runs inside the activity's lifecycleScope, so the work is
            // cancelled when that lifecycle is destroyed.
            activity.lifecycleScope.launch {
                activity.handleRemoteDialCode(code, action)
            }
        }
        return true
    }

    override fun onControl(command: String): Boolean {
        activity.runOnUiThread {
            // Commands match regardless of case; an unknown command does nothing but still returns
            // true.
            when (command.lowercase()) {
                "key_plus" -> {
                    // The transpose is held to -6..6, so pressing key_plus at +6 leaves it at 6
                    // and the HUD shows "KEY: +6". Negative values already carry their minus sign,
                    // for example "KEY: -2".
                    val newKey = (activity.player.keyTranspose + 1).coerceIn(-6, 6)
                    activity.player.keyTranspose = newKey
                    activity.binding.tvHudKey.text = "KEY: " + (if (newKey > 0) "+$newKey" else newKey.toString())
                    activity.sfx.playBeep(660, 40)
                }
                "key_minus" -> {
                    val newKey = (activity.player.keyTranspose - 1).coerceIn(-6, 6)
                    activity.player.keyTranspose = newKey
                    activity.binding.tvHudKey.text = "KEY: " + (if (newKey > 0) "+$newKey" else newKey.toString())
                    activity.sfx.playBeep(440, 40)
                }
                "key_reset" -> {
                    activity.player.keyTranspose = 0
                    activity.binding.tvHudKey.text = "KEY: 0"
                }
                "play_pause", "pause", "resume" -> {
                    // "pause" on a paused song and "resume" on a playing one leave it as it is.
                    val playing = if (activity.bgManager.isMtv()) activity.bgManager.isPlaying() else activity.player.isPlaying()
                    // A playing song with "resume" returns here, and so does a paused song with
                    // "pause". "play_pause" never matches either word, so it always toggles.
                    if (command.lowercase() == (if (playing) "resume" else "pause")) return@runOnUiThread
                    if (activity.bgManager.isMtv()) {
                        if (activity.bgManager.isPlaying()) {
                            activity.bgManager.pause()
                            activity.binding.btnControlPlayPause.text = "▶"
                        } else {
                            activity.bgManager.resume()
                            activity.binding.btnControlPlayPause.text = "⏸"
                        }
                    } else {
                        if (activity.player.isPlaying()) {
                            activity.player.pause()
                            activity.binding.btnControlPlayPause.text = "▶"
                        } else {
                            activity.player.resume()
                            activity.binding.btnControlPlayPause.text = "⏸"
                        }
                    }
                }
                "replay" -> {
                    if (activity.bgManager.isMtv()) {
                        activity.bgManager.seekTo(0L)
                    } else {
                        activity.player.replay()
                    }
                }
                "skip", "next" -> {
                    val isMtvPlaying = activity.bgManager.isMtv()
                    val isMidiPlaying = activity.player.isPlaying()
                    // In MTV mode, skip restores the default background and starts the next
                    // reserved song. During MIDI playback it only stops the song and shows the
                    // score, without starting the next one. When nothing is playing it starts the
                    // next reserved song.
                    if (isMtvPlaying) {
                        activity.bgManager.restoreDefaultBackground()
                        activity.playNextReservedSong()
                    } else if (isMidiPlaying) {
                        activity.player.stop()
                        val scoreResult = activity.scoreEngine.stopSong()
                        activity.showScoreOnScreen(scoreResult)
                    } else {
                        activity.playNextReservedSong()
                    }
                }
                "stop" -> {
                    // The MIDI player is stopped even in MTV mode, and the OSD is shown once
                    // playback is marked as stopped.
                    activity.player.stop()
                    if (activity.bgManager.isMtv()) {
                        activity.bgManager.restoreDefaultBackground()
                    }
                    activity.binding.karaokeLyricView.isSongPlaying = false
                    activity.showOsd()
                }
                "bgv" -> {
                    activity.bgManager.nextBackground()
                }
                "cheer" -> {
                    activity.sfx.playCheer()
                }
                "applause" -> {
                    activity.sfx.playApplause()
                }
            }
        }
        return true
    }

    override fun onSyncDigits(digits: String): Boolean {
        activity.runOnUiThread {
            if (digits.isEmpty()) {
                activity.clearOsd()
            } else {
                val prevCode = activity.osdCode
                // The code is capped at six characters. Its length is then compared with the
                // previous code: a longer code plays the voice for the new last digit, or a beep
                // at 900 Hz plus 50 Hz per character if that character is not a digit (a
                // 3-character code gives 1050 Hz). A shorter code plays 500 Hz, and an unchanged
                // length plays nothing.
                activity.osdCode = digits.take(6)
                
                if (activity.osdCode.length > prevCode.length) {
                    val lastDigit = activity.osdCode.last().toString().toIntOrNull()
                    if (lastDigit != null) {
                        activity.sfx.playDigitVoice(lastDigit)
                    } else {
                        activity.sfx.playBeep(900 + activity.osdCode.length * 50, 40)
                    }
                } else if (activity.osdCode.length < prevCode.length) {
                    activity.sfx.playBeep(500, 40)
                }
                
                activity.showOsd()
                activity.updateOsdDisplay()
                activity.resetOsdTimeout()
            }
        }
        return true
    }

    /**
     * Unlike the other handlers, this one runs on the caller's thread and reads activity state
     * without posting to the UI thread.
     */
    override fun getCurrentStatus(): JSONObject {
        val json = JSONObject()
        val isPlaying = activity.isAnySongPlaying()
        json.put("status", if (isPlaying) "playing" else "idle")
        
        // The current_song object is left out when no song is playing.
        activity.currentPlayingSong?.let { song ->
            val songJson = JSONObject().apply {
                put("code", song.code)
                put("code_formatted", song.codeFormatted)
                put("title", song.title)
                put("singer", song.singer)
                put("is_mtv", song.isMtv)
                put("is_ktv", song.isKtv)
            }
            json.put("current_song", songJson)
        }
        
        json.put("key", activity.player.keyTranspose)
        json.put("queue_count", SongQueueManager.queue.size)
        // Loopback is reported when no remote server exists. The port is always HTTP_PORT.
        json.put("ip", activity.remoteServer?.getLocalIpAddress() ?: "127.0.0.1")
        json.put("port", KaraokeRemoteServer.HTTP_PORT)
        return json
    }
}

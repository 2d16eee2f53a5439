package com.selrovo.app

import android.graphics.Color
import android.os.Handler
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.MidiLyricParser
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.server.CloudRoomManager
import com.selrovo.app.server.KaraokeRemoteServer
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener,
                     BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    lateinit var binding        : ActivityMainBinding
    lateinit var player         : KaraokePlayer
    lateinit var bgManager      : BackgroundManager
    lateinit var sfx            : SoundEffectsManager
    internal lateinit var remoteServer : KaraokeRemoteServer
    private var cloudRoomManager : CloudRoomManager? = null

    // OSD / remote-control digit entry state
    var osdCode         = ""
    var osdMatchedSong  : Song? = null
    private var activeDialogCount = 0

    // Initialised in the class's init block
    private val osdHideHandler  : Handler
    private val osdHideRunnable : Runnable

    private val OSD_TIMEOUT_MS : Long



    // -------------------------------------------------------------------------
    //  OSD touch controls
    // -------------------------------------------------------------------------

    /** Tapping any part of the OSD opens the on-screen keypad. */
    private fun setupOsdControls() {
        binding.tvOsdPrompt.setOnClickListener { showKeypadDialog() }
        binding.tvOsdDigits.setOnClickListener { showKeypadDialog() }
        binding.layoutOsdRemoteDigits.setOnClickListener { showKeypadDialog() }
        updateOsdDisplay()
    }

    // -------------------------------------------------------------------------
    //  Remote Control Server
    // -------------------------------------------------------------------------

    private fun setupRemoteServer() {
        // The local server and the cloud room share one handler, so commands from either path run
        // the same actions.
        val handler = SetupRemoteServerActionHandler(this)
        remoteServer = KaraokeRemoteServer(this, handler)
        remoteServer.start()

        // Start Cloud PIN Bridge Room
        val cloudMgr = CloudRoomManager(this, handler)

        // Show existing PIN if already registered
        val existingPin = cloudMgr.getRoomPin()
        // An empty PIN means no room is registered yet, so the button keeps its default label.
        if (existingPin.isNotEmpty()) {
            binding.btnHudRemoteInfo.text = "\uD83D\uDCF1 REMOTE #${existingPin}"
        }

        // Listen for PIN changes to update HUD button live
        cloudMgr.setOnPinChangedListener { newPin ->
            binding.btnHudRemoteInfo.text = "\uD83D\uDCF1 REMOTE #${newPin}"
        }

        // The listener is set before start so a PIN assigned during startup still updates the
        // button.
        cloudMgr.start()
        cloudRoomManager = cloudMgr
    }

    // -------------------------------------------------------------------------
    //  Digit input OSD
    // -------------------------------------------------------------------------

    /** Update the player-screen digit display and matched-song preview line. */
    fun updateOsdDisplay() {
        if (osdCode.isEmpty()) {
            binding.tvOsdDigits.text         = "000000"
            binding.tvOsdDigits.setTextColor(Color.parseColor("#FFE600"))
            binding.tvOsdSongPreview.visibility = android.view.View.GONE
            osdMatchedSong = null
        } else {
            // Pads on the right for display only, e.g. "42" shows as "420000" while the code stays
            // 42.
            binding.tvOsdDigits.text = osdCode.padEnd(6, '0')
            binding.tvOsdDigits.setTextColor(Color.parseColor("#00E5FF"))
            // Only digits are ever appended and the code is capped at 6, so this parses (at most
            // 999999 fits an Int); the guard just stops the lookup otherwise.
            val code = osdCode.toIntOrNull() ?: return
            // The lookup gets the code as typed at launch, because osdCode can change before the
            // coroutine runs.
            val current = osdCode
            lifecycleScope.launch { updateOsdLookup(code, current) }
        }
    }

    /**
     * Returns true if a song is currently playing (either Karaoke or MTV).
     * This is used to determine if the OSD digits should overlay the top-right corner
     * or be displayed centered in the center of the screen.
     */
    fun isAnySongPlaying(): Boolean {
        if (binding.karaokeLyricView.isSongPlaying()) return true
        if (player.isPlaying()) return true
        if (bgManager.isMtv() && bgManager.isPlaying()) return true
        return false
    }

    /** Show the standalone digit overlay remote row. */
    fun showOsd() {
        val isPlaying = isAnySongPlaying()
        val params = binding.layoutOsdRemoteDigits.layoutParams as RelativeLayout.LayoutParams
        if (isPlaying) {
            // ── PLAYING MODE: Discreet Top-Right Overlay ──
            params.removeRule(RelativeLayout.CENTER_IN_PARENT)
            // -1 is RelativeLayout.TRUE, the value that switches a rule on.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1)
            params.addRule(RelativeLayout.ALIGN_PARENT_END, -1)
            // Converts dp to pixels, e.g. 58 at density 2.0 gives 116 px.
            params.topMargin = (58 * resources.displayMetrics.density).toInt()
            params.marginEnd = (18 * resources.displayMetrics.density).toInt()
            // Assigning the params back makes the view lay out again with the new rules.
            binding.layoutOsdRemoteDigits.layoutParams = params

            // Prompt is hidden while playing
            binding.tvOsdPrompt.visibility = android.view.View.GONE
            binding.tvOsdDigits.textSize = 34f // Compact size
        } else {
            // ── IDLE MODE: Centered Search Entry Screen ──
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.removeRule(RelativeLayout.ALIGN_PARENT_END)
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
            params.topMargin = 0
            params.marginEnd = 0
            binding.layoutOsdRemoteDigits.layoutParams = params

            binding.tvOsdPrompt.text = "Select a Song"
            binding.tvOsdPrompt.setTextColor(Color.WHITE)
            binding.tvOsdPrompt.visibility = android.view.View.VISIBLE
            binding.tvOsdPrompt.textSize = 40f
            binding.tvOsdDigits.textSize = 82f // Large display
        }
        binding.layoutOsdRemoteDigits.visibility = android.view.View.VISIBLE
        resetOsdTimeout()
    }

    fun hideOsd() {
        binding.layoutOsdRemoteDigits.visibility = android.view.View.GONE
        // Cancels the pending auto-hide so it cannot fire after a manual hide.
        osdHideHandler.removeCallbacks(osdHideRunnable)
    }

    fun hideOsdIfPlaying() {
        if (isAnySongPlaying()) {
            hideOsd()
        }
    }

    fun resetOsdTimeout() {
        // Drops any pending hide first so only one timer runs; when idle no timer is posted and
        // the OSD stays up.
        osdHideHandler.removeCallbacks(osdHideRunnable)
        if (isAnySongPlaying()) {
            osdHideHandler.postDelayed(osdHideRunnable, OSD_TIMEOUT_MS)
        }
    }

    fun clearOsd() {
        osdCode        = ""
        osdMatchedSong = null
        binding.tvOsdPrompt.text      = "Select a Song"
        binding.tvOsdPrompt.setTextColor(Color.WHITE)
        updateOsdDisplay()
        hideOsdIfPlaying()

    }

    /** Play the matched song. Clears digit state and hides the digit row. */
    private fun playOsdSong() {
        val song = osdMatchedSong
        if (song != null) {
            // clearOsd only hides when something is playing, so hideOsd makes the hide
            // unconditional before playback starts.
            clearOsd(); hideOsd()
            playSong(song)
        } else if (osdCode.isNotEmpty()) {
            // Code exists but hasn't been matched yet — look it up and play it
            val code = osdCode.toIntOrNull() ?: return
            // No song is matched yet, so the lookup runs asynchronously and the play happens
            // there.
            lifecycleScope.launch { playOsdLookup(code) }
        }
    }

    /** Reserve the matched song. */
    private fun reserveOsdSong() {
        val song = osdMatchedSong
        if (song != null) {
            SongQueueManager.reserve(song)
            sfx.playBeep(1000, 60)
            Toast.makeText(this, "Nai-reserve: #${song.codeFormatted} ${song.title}",
                Toast.LENGTH_SHORT).show()
            clearOsd(); hideOsdIfPlaying()

        } else if (osdCode.isNotEmpty()) {
            val code = osdCode.toIntOrNull() ?: return
            lifecycleScope.launch { reserveOsdLookup(code) }
        }
    }

    /** First-reserve the matched song. */
    private fun firstReserveOsdSong() {
        val song = osdMatchedSong
        if (song != null) {
            SongQueueManager.firstReserve(song)
            sfx.playBeep(1200, 80)
            Toast.makeText(this, "1st Reserve: #${song.codeFormatted} ${song.title}",
                Toast.LENGTH_SHORT).show()
            clearOsd(); hideOsdIfPlaying()

        } else if (osdCode.isNotEmpty()) {
            val code = osdCode.toIntOrNull() ?: return
            lifecycleScope.launch { firstReserveOsdLookup(code) }
        }
    }

    /** Tokenize a filename into meaningful lowercase word tokens, excluding noise and symbols. */
    private fun getSearchTokens(text: String): List<String> {
        // Remove bracket contents and collapse punctuation to spaces
        val clean = text.replace(Regex("""\(.*?\)|\[.*?\]"""), " ")
            .replace(Regex("""['"#\.,\-_/\\:]"""), " ")
            .lowercase()
        // Noise stop-words
        val stopWords = setOf(
            "the", "and", "for", "you", "kar", "mid", "ok", "lyrics", "lyrics_ok", "karaoke", "remix", "version"
        )
        // Leading spaces give empty tokens that the length filter drops, e.g. "The Song (Live)
        // [Kar].mid" yields only "song".
        return clean.split(Regex("""\s+"""))
            .filter { it.length >= 3 && it !in stopWords }
    }

    /** Check whether a MIDI file contains lyrics. */
    private fun hasLyricsInFile(file: File): Boolean = MidiLyricParser.hasLyrics(file)

    // -------------------------------------------------------------------------
    //  Global hardware key dispatch (for standard Android remote controls and BT keyboards)
    //
    //  KEY MAPPING:
    //   Digits 0-9               -> type karaoke code
    //   ENTER / DPAD_CENTER      -> play matching song
    //   STAR / PLUS / R1         -> reserve matching song
    //   DEL / FORWARD_DEL        -> delete last digit
    //   Q / MENU / INFO / GUIDE  -> open remote connection dialog
    //   BACK / ESCAPE            -> clear digits / hide OSD
    // -------------------------------------------------------------------------
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // While any dialog is open, keys go straight to default dispatch so the dialog gets
            // them and the OSD code stays untouched.
            if (activeDialogCount > 0) {
                return super.dispatchKeyEvent(event)
            }

            val keyCode = event.keyCode
            // Digits 0-9
            if (keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9 ||
                keyCode in android.view.KeyEvent.KEYCODE_NUMPAD_0..android.view.KeyEvent.KEYCODE_NUMPAD_9) {
                
                // KEYCODE_0..9 and NUMPAD_0..9 are contiguous ranges, so KEYCODE_7 - KEYCODE_0
                // gives 7.
                val digit = if (keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9) {
                    keyCode - android.view.KeyEvent.KEYCODE_0
                } else {
                    keyCode - android.view.KeyEvent.KEYCODE_NUMPAD_0
                }
                
                // A seventh digit is consumed but ignored, so the code never exceeds 6 digits.
                if (osdCode.length < 6) {
                    osdCode += digit.toString()
                    digit.toString().toIntOrNull()?.let { sfx.playDigitVoice(it) }
                    showOsd()
                    updateOsdDisplay()
                    resetOsdTimeout()
                }
                return true
            }
            
            // OK / ENTER / DPAD_CENTER -> Play
            if (keyCode == android.view.KeyEvent.KEYCODE_ENTER || 
                keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER || 
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
                // With no digits typed, ENTER falls through to default handling so focused views
                // still receive it.
                if (osdCode.isNotEmpty()) {
                    playOsdSong()
                    return true
                }
            }
            
            // RESERVE: STAR / PLUS / R1
            if (keyCode == android.view.KeyEvent.KEYCODE_STAR || 
                keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_MULTIPLY || 
                keyCode == android.view.KeyEvent.KEYCODE_PLUS || 
                keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ADD || 
                keyCode == android.view.KeyEvent.KEYCODE_BUTTON_R1) {
                if (osdCode.isNotEmpty()) {
                    reserveOsdSong()
                    return true
                }
            }
            
            // CLEAR / DEL / BACKSPACE
            if (keyCode == android.view.KeyEvent.KEYCODE_DEL || 
                keyCode == android.view.KeyEvent.KEYCODE_FORWARD_DEL) {
                if (osdCode.isNotEmpty()) {
                    osdCode = osdCode.dropLast(1)
                    sfx.playBeep(500, 40)
                    updateOsdDisplay()
                    resetOsdTimeout()
                    return true
                }
            }
            
            // REMOTE / INFO
            if (keyCode == android.view.KeyEvent.KEYCODE_Q || 
                keyCode == android.view.KeyEvent.KEYCODE_MENU || 
                keyCode == android.view.KeyEvent.KEYCODE_INFO || 
                keyCode == android.view.KeyEvent.KEYCODE_GUIDE) {
                showRemoteConnectionDialog()
                return true
            }
            
            // BACK / ESCAPE
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) {
                // The first BACK clears typed digits; a later BACK hides the overlay while a song
                // or MTV plays, and otherwise falls through to the default back behaviour.
                if (osdCode.isNotEmpty()) {
                    clearOsd()
                    return true
                }
                // If a song/MTV is playing, hide the OSD overlay to show full video playback
                if (binding.layoutOsdRemoteDigits.visibility == android.view.View.VISIBLE) {
                    if (player.isPlaying()) {
                        hideOsd()
                        return true
                    }
                    if (bgManager.isMtv() && bgManager.isPlaying()) {
                        hideOsd()
                        return true
                    }
                }
            }
        }
        // Key-up events and keys not handled above go to the default dispatch.
        return super.dispatchKeyEvent(event)
    }

}

package com.selrovo.app

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.KaraokeScoreEngine
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager

class MainActivity : AppCompatActivity(),
    KaraokePlayer.Listener,
    BackgroundManager.MtvListener,
    SongQueueManager.QueueListener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var player: KaraokePlayer
    private lateinit var bgManager: BackgroundManager
    private lateinit var sfx: SoundEffectsManager
    private lateinit var scoreEngine: KaraokeScoreEngine

    private var isControlsVisible = false

    private fun setupControls() {
        // Keypad dial
        binding.btnControlKeypad.setOnClickListener {
            showKeypadDialog()
        }

        // Open Cinema Activity
        binding.btnControlCinema.setOnClickListener {
            startActivity(Intent(this, CinemaActivity::class.java))
        }

        // Live TV dialog
        binding.btnControlLiveTv.setOnClickListener {
            showLiveTvDialog()
        }

        // Reserved Queue list
        binding.btnHudReserveQueue.setOnClickListener {
            showQueueDialog()
        }
        
        binding.layoutReservedQueue.setOnClickListener {
            showQueueDialog()
        }

        // Remote Info
        binding.btnHudRemoteInfo.setOnClickListener {
            showRemoteConnectionDialog()
        }

        // Close the embedded video, if shown, and return to Cinema
        binding.btnBackToCinema.setOnClickListener {
            binding.btnBackToCinema.visibility = View.GONE
            binding.viewDimOverlay.visibility = View.VISIBLE
            binding.layoutOsdRemoteDigits.visibility = View.VISIBLE
            // Loading about:blank replaces the embedded page so its media stops, not just hidden.
            if (binding.wvMainVideoEmbed.visibility == View.VISIBLE) {
                binding.wvMainVideoEmbed.visibility = View.GONE
                binding.wvMainVideoEmbed.loadUrl("about:blank")
            }
            startActivity(Intent(this, CinemaActivity::class.java))
        }

        // Tempo control (Cycle through 80%, 90%, 100%, 110%, 120%)
        binding.tvHudTempo.setOnClickListener {
            val currentTempo = player.tempoPercent
            // Order is 100 → 110 → 120 → 80 → 90 → 100; any value outside this cycle resets to
            // 100.
            val nextTempo = when (currentTempo) {
                100 -> 110
                110 -> 120
                120 -> 80
                80 -> 90
                else -> 100
            }
            player.tempoPercent = nextTempo
            binding.tvHudTempo.text = "TEMPO: $nextTempo%"
            sfx.playBeep(800, 40)
        }

        // Key down
        binding.btnControlKeyMinus.setOnClickListener {
            val newKey = player.keyTranspose - 1
            player.keyTranspose = newKey
            binding.tvHudKey.text = "KEY: $newKey"
            sfx.playBeep(440, 40)
        }

        // Key up
        binding.btnControlKeyPlus.setOnClickListener {
            val newKey = player.keyTranspose + 1
            player.keyTranspose = newKey
            binding.tvHudKey.text = "KEY: +$newKey"
            sfx.playBeep(660, 40)
        }

        // Open background video manager dialog
        binding.btnControlBgVideo.setOnClickListener {
            showBgvManagerDialog()
            sfx.playBeep(880, 50)
        }

        // Hold for direct next video
        binding.btnControlBgVideo.setOnLongClickListener {
            val nextFile = bgManager.nextBackground()
            // nextBackground() may return null, so the toast falls back to a generic label.
            val name = nextFile?.name ?: "susunod na video"
            sfx.playBeep(880, 50)
            android.widget.Toast.makeText(this, "Nalipat ang background: $name", android.widget.Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so the click handler does not also open the
            // dialog.
            true
        }

        // SoundFont dialog
        binding.btnControlSoundFont.setOnClickListener {
            showSoundFontDialog()
        }

        // Replay / Rewind
        binding.btnControlReplay.setOnClickListener {
            // In MTV mode replay seeks the background video to its start instead of replaying the
            // MIDI song.
            if (bgManager.isMtv()) {
                bgManager.seekTo(0)
            } else {
                player.replay()
            }
        }

        // Play / Pause toggle
        binding.btnControlPlayPause.setOnClickListener {
            // Play/pause acts on the MTV background when active, otherwise on the MIDI player; the
            // button label follows whichever was toggled.
            if (bgManager.isMtv()) {
                if (bgManager.isPlaying()) {
                    bgManager.pause()
                    binding.btnControlPlayPause.text = "▶"
                } else {
                    bgManager.resume()
                    binding.btnControlPlayPause.text = "⏸"
                }
            } else {
                if (player.isPlaying()) {
                    player.pause()
                    binding.btnControlPlayPause.text = "▶"
                } else {
                    player.resume()
                    binding.btnControlPlayPause.text = "⏸"
                }
            }
        }

        // Play next (skip)
        binding.btnControlNext.setOnClickListener {
            val isMtvPlaying = bgManager.isMtv()
            val isMidiPlaying = player.isPlaying()

            // MTV is checked before MIDI, so an active MTV background is cleared and the next
            // reserved song starts even if the MIDI player also reports playing.
            if (isMtvPlaying) {
                bgManager.restoreDefaultBackground()
                playNextReservedSong()
            } else if (isMidiPlaying) {
                player.stop()
                val scoreResult = scoreEngine.stopSong()
                showScoreOnScreen(scoreResult)
            } else {
                playNextReservedSong()
            }
        }

        // Show/Hide controls on overlay or lyric tap
        binding.viewDimOverlay.setOnClickListener {
            // The overlay and the lyric view share the same toggle so either surface shows or
            // hides the controls.
            if (isControlsVisible) hideControls() else showControls()
        }
        binding.karaokeLyricView.setOnClickListener {
            if (isControlsVisible) hideControls() else showControls()
        }

        // Auto-hide controls when not touched
        scheduleControlsAutoHide()
    }

}

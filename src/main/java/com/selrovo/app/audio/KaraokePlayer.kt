/*
 * Plays a karaoke song through the BASS/BASSMIDI native engine, synthesizing MIDI and KAR files
 * with a SoundFont, and falls back to Android MediaPlayer when no BASS stream can be opened.
 * playSong resolves the song bytes from a given file or from the blob container, parses the
 * lyrics, opens a stream and reports to the Listener. The shared state is currentChannel,
 * soundFontHandle and mediaPlayer. A nonzero currentChannel makes every control method and the
 * ticker act on BASS; otherwise they act on mediaPlayer. A main-thread ticker polls the playback
 * position every 30 ms, and an end-of-stream sync or the MediaPlayer completion callback stops it
 * and reports completion.
 */
package com.selrovo.app.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.selrovo.app.data.Song
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS.SYNCPROC
import com.un4seen.bass.BASSMIDI
import com.un4seen.bass.BASSMIDI.BASS_MIDI_FONT
import java.io.File
import java.io.FileInputStream

/**
 * Creating an instance initializes BASS and tries to load a SoundFont right away, so init runs the
 * native setup before any other method is used.
 */
class KaraokePlayer(private val context: Context) {

    /**
     * Callbacks for the UI. onPositionUpdate and the BASS completion callback run on the main
     * looper through tickerHandler, while onSongStarted and onError run on whichever thread calls
     * playSong.
     */
    interface Listener {
        fun onSongStarted(song: Song, parsed: ParsedKaraokeSong)
        fun onPositionUpdate(currentMs: Long, totalMs: Long)
        fun onSongCompleted(song: Song)
        fun onError(message: String)
    }

    /**
     * Non-null only while the fallback path is in use; stop releases it and sets it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var currentSong: Song? = null
    private var currentParsed: ParsedKaraokeSong? = null

    /**
     * Nullable, so every callback is skipped when no listener is set.
     */
    var listener: Listener? = null

    /**
     * Set both when BASS_Init succeeds and when BASS reports it was already initialized; cleared
     * only by release and reinitBassEngine after BASS_Free.
     */
    private var bassInitialized = false
    /**
     * Zero means no SoundFont is loaded; loadSoundFont treats any nonzero value as already loaded.
     */
    private var soundFontHandle = 0
    /**
     * Zero means no BASS stream is open. The setters, pause, resume, isPlaying, replay and the
     * ticker use this value to choose between BASS and MediaPlayer.
     */
    private var currentChannel = 0

    // Playback Customization Parameters
    var keyTranspose: Int = 0 // pitch transpose in semitones -6..+6
        set(value) {
            // Out-of-range values are clamped rather than rejected: setting 9 stores 6, and the
            // loop below then sends 106 to each of the 15 melodic channels.
            val clamped = value.coerceIn(-6, 6)
            field = clamped
            // With no open stream, the value is only stored; applyBassPlaybackParams applies it
            // when the next stream is created.
            if (currentChannel != 0) {
                // Send the transpose event (65537, 100 = no shift) to every channel
                for (ch in 0 until 16) {
                    if (ch == 9) continue // Skip percussion channel
                    BASSMIDI.BASS_MIDI_StreamEvent(currentChannel, ch, 65537, clamped + 100)
                }
            }
            // Also applied to the fallback player, where it becomes a pitch factor instead of a
            // MIDI event.
            applyMediaPlayerParams()
        }

    var tempoPercent: Int = 100 // master tempo percentage 70..130
        set(value) {
            // For example, 150 is stored as 130, which gives a BASS speed factor of 1.3.
            val clamped = value.coerceIn(70, 130)
            field = clamped
            if (currentChannel != 0) {
                val speedFactor = clamped / 100f
                // attribute 0x12008 (BASS_ATTRIB_MIDI_SPEED)
                BASS.BASS_ChannelSetAttribute(currentChannel, 0x12008, speedFactor)
            }
            applyMediaPlayerParams()
        }

    /**
     * Bound to the main looper, so the ticker and the posted end-of-stream work run on the UI
     * thread.
     */
    private val tickerHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while something is playing. Once neither the BASS channel nor
     * mediaPlayer is playing, it posts nothing more, so the ticker stops by itself on pause or
     * end.
     */
    private val tickerRunnable = object : Runnable {
        override fun run() {
            if (currentChannel != 0 && BASS.BASS_ChannelIsActive(currentChannel) == BASS.BASS_ACTIVE_PLAYING) {
                val currentPos = BASS.BASS_ChannelGetPosition(currentChannel, BASS.BASS_POS_BYTE)
                val posSeconds = BASS.BASS_ChannelBytes2Seconds(currentChannel, currentPos)
                // The length is converted through the same bytes-to-seconds call, so position and
                // total use the same time base.
                val totalBytes = BASS.BASS_ChannelGetLength(currentChannel, BASS.BASS_POS_BYTE)
                val totalSeconds = BASS.BASS_ChannelBytes2Seconds(currentChannel, totalBytes)

                val currentMs = (posSeconds * 1000).toLong().coerceAtLeast(0)
                // Clamping the total to at least the current position keeps any progress ratio at
                // or below 1, even if the reported length is smaller than the position.
                val totalMs = (totalSeconds * 1000).toLong().coerceAtLeast(currentMs)
                listener?.onPositionUpdate(currentMs, totalMs)
                tickerHandler.postDelayed(this, 30) // 30ms position update rate
            } else {
                // This branch is also taken when a BASS channel exists but is paused or stopped;
                // with mediaPlayer null in that case, the ticker simply ends.
                mediaPlayer?.let { mp ->
                    if (mp.isPlaying) {
                        val currentMs = mp.currentPosition.toLong()
                        val totalMs = mp.duration.toLong()
                        listener?.onPositionUpdate(currentMs, totalMs)
                        tickerHandler.postDelayed(this, 30)
                    }
                }
            }
        }
    }

    /**
     * The BASS sync callback is not run on the main thread, so the work is posted to tickerHandler
     * before the ticker is touched or the listener is called.
     */
    private val endSyncProc = SYNCPROC { _, _, _, _ ->
        tickerHandler.post {
            stopTicker()
            currentSong?.let { listener?.onSongCompleted(it) }
        }
    }

    init {
        initBassAudioEngine()
    }

    private fun initBassAudioEngine() {
        try {
            if (!bassInitialized) {
                // Initialize BASS synthesizer/audio engine
                if (BASS.BASS_Init(-1, 44100, 0)) {
                    bassInitialized = true
                    Log.i(TAG, "BASS native audio engine initialized successfully")
                } else {
                    val err = BASS.BASS_ErrorGetCode()
                    // An already-initialized engine, for example from another instance in the same
                    // process, is accepted as usable instead of treated as a failure.
                    if (err == BASS.BASS_ERROR_ALREADY) {
                        bassInitialized = true
                        Log.i(TAG, "BASS native engine was already initialized")
                    } else {
                        Log.e(TAG, "BASS_Init failed with error code: $err")
                    }
                }
                // Ensure BASSMIDI is active
                BASSMIDI.BASS_MIDI_GetVersion()
            }
            // Runs even when BASS was already initialized, so a font copied into storage later is
            // picked up; skipped while BASS is not ready, since loadSoundFont would call back here.
            if (bassInitialized) loadSoundFont()
        } catch (e: Throwable) {
            // Errors are only logged; the player stays usable through the MediaPlayer fallback.
            Log.e(TAG, "Error initializing BASS native engine", e)
        }
    }

    /**
     * Locate the active SoundFont file on internal or external storage.
     * Supports custom names selected by user.
     */
    fun getActiveSoundFontFile(): File? {
        // When external storage is unavailable, soundDir becomes filesDir/sound, so the two
        // fallback entries below then point at the same file.
        val soundDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "sound")
        val prefs = context.getSharedPreferences("karaoke_settings", Context.MODE_PRIVATE)
        val activeSfName = prefs.getString("active_soundfont_filename", null)

        // First check if user got a specific active soundfont file on storage
        if (!activeSfName.isNullOrEmpty()) {
            val soundFontFile = File(soundDir, activeSfName)
            // Files of 100,000 bytes or less are ignored, so a truncated or placeholder file is
            // never chosen; the same threshold applies to every candidate below.
            if (soundFontFile.exists() && soundFontFile.length() > 100_000L) {
                return soundFontFile
            }
        }

        // Fallback to standard names
        return listOf(
            File(soundDir, "soundfont.sf2"),
            File(context.filesDir, "sound/soundfont.sf2")
        ).firstOrNull { it.exists() && it.length() > 100_000L }
            ?: soundDir.listFiles { _, name ->
                name.endsWith(".sf2", ignoreCase = true)
            }?.firstOrNull { it.length() > 100_000L }
    }

    fun loadSoundFont(): Boolean {
        try {
            if (!bassInitialized) {
                initBassAudioEngine()
            }

            val sfFile = getActiveSoundFontFile()
            // A missing file returns false even when a font handle is already loaded, because the
            // lookup runs before the handle check.
            if (sfFile == null) {
                Log.w(TAG, "SoundFont file not found yet in storage")
                return false
            }

            if (soundFontHandle != 0) {
                return true // Already loaded
            }

            // Load active SoundFont synthesizer into BASSMIDI
            soundFontHandle = BASSMIDI.BASS_MIDI_FontInit(sfFile.absolutePath, 0)
            if (soundFontHandle != 0) {
                // Bank 0 with preset -1 maps every melodic instrument, and bank 128 maps the drum
                // kits, so one font serves both.
                val fontConfig = arrayOf(
                    BASS_MIDI_FONT().apply {
                        font = soundFontHandle
                        preset = -1 // Load all instruments
                        bank = 0
                    },
                    BASS_MIDI_FONT().apply {
                        font = soundFontHandle
                        preset = -1
                        bank = 128 // Load percussion drums
                    }
                )
                // Set as default synthesizer
                BASSMIDI.BASS_MIDI_StreamSetFonts(0, fontConfig, fontConfig.size)
                Log.i(TAG, "SoundFont loaded: ${sfFile.name} (${sfFile.length()} bytes), Handle: $soundFontHandle")
                return true
            } else {
                // On failure soundFontHandle stays 0, so the next playSong tries again.
                Log.e(TAG, "Failed to load SoundFont ${sfFile.absolutePath}, BASS error: ${BASS.BASS_ErrorGetCode()}")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Exception loading SoundFont", e)
        }
        return false
    }

    /**
     * Free the currently active BASS SoundFont handle from memory
     * so that a new custom soundfont can be selected and loaded.
     */
    fun freeSoundFont() {
        try {
            // Clear global BASSMIDI fonts
            BASSMIDI.BASS_MIDI_StreamSetFonts(0, null as Array<BASS_MIDI_FONT>?, 0)
            if (currentChannel != 0) {
                BASSMIDI.BASS_MIDI_StreamSetFonts(currentChannel, null as Array<BASS_MIDI_FONT>?, 0)
            }
        } catch (e: Throwable) {
            // ignore
        }
        // A separate try, so a failure while clearing the font lists does not stop the handle from
        // being freed.
        try {
            if (soundFontHandle != 0) {
                BASSMIDI.BASS_MIDI_FontFree(soundFontHandle)
                soundFontHandle = 0
                Log.i(TAG, "Freed active SoundFont handle")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Error freeing soundfont", e)
        }
    }

    /**
     * Re-initialize or re-setup BASS engine
     */
    fun reinitBassEngine() {
        try {
            // Order matters: the stream is freed first, then the font, then BASS itself, and
            // initBassAudioEngine then reloads a font into the fresh engine.
            stop()
            freeSoundFont()
            if (bassInitialized) {
                BASS.BASS_Free()
                bassInitialized = false
            }
            initBassAudioEngine()
        } catch (e: Throwable) {
            Log.w(TAG, "Error re-initializing BASS engine", e)
        }
    }

    /**
     * Reload the SoundFont dynamically, from the given custom .sf2 file or the active one.
     * Safely frees any currently loaded font handle and initializes the new one into BASS engine.
     */
    fun reloadSoundFont(customFile: File? = null): Boolean {
        try {
            if (!bassInitialized) {
                initBassAudioEngine()
            }

            // Free the currently loaded soundfont handle if any
            freeSoundFont()

            // An explicit customFile is checked only for existence, without the 100,000-byte
            // minimum that getActiveSoundFontFile applies.
            val targetFile = customFile ?: getActiveSoundFontFile()
            if (targetFile == null || !targetFile.exists()) {
                Log.w(TAG, "Cannot reload SoundFont: target file does not exist")
                return false
            }

            soundFontHandle = BASSMIDI.BASS_MIDI_FontInit(targetFile.absolutePath, 0)
            if (soundFontHandle != 0) {
                val fontConfig = arrayOf(
                    BASS_MIDI_FONT().apply {
                        font = soundFontHandle
                        preset = -1
                        bank = 0
                    },
                    BASS_MIDI_FONT().apply {
                        font = soundFontHandle
                        preset = -1
                        bank = 128
                    }
                )
                BASSMIDI.BASS_MIDI_StreamSetFonts(0, fontConfig, fontConfig.size)
                
                // If a channel is currently playing, apply the new soundfont to it immediately
                if (currentChannel != 0) {
                    // Swaps instruments on the song that is already playing, with no restart.
                    BASSMIDI.BASS_MIDI_StreamSetFonts(currentChannel, fontConfig, fontConfig.size)
                }
                
                Log.i(TAG, "SoundFont reloaded successfully: ${targetFile.name} (${targetFile.length()} bytes)")
                return true
            } else {
                Log.e(TAG, "BASS_MIDI_FontInit failed on reload: error ${BASS.BASS_ErrorGetCode()}")
            }

        } catch (e: Throwable) {
            Log.e(TAG, "Exception during SoundFont reload", e)
        }
        return false
    }

    fun playSong(song: Song, songFile: File? = null) {
        // Any previous stream or MediaPlayer is torn down first, so only one song plays at a time.
        stop()
        try {
            val targetFile: File
            val parsed: ParsedKaraokeSong

            // Source priority: a non-empty given file, then the blob container, and otherwise an
            // error through onError.
            if (songFile != null && songFile.exists() && songFile.length() > 0L) {
                targetFile = songFile
                parsed = MidiLyricParser.parse(targetFile)
            } else if (song.isBlob && KaraokeBlobReader.isBlobAvailable(context)) {
                // Read the MIDI data from the blob container
                val midiBytes = KaraokeBlobReader.readMidi(context, song.sectorPos, song.sectorSize)
                // A null or empty result ends the call with onError and leaves the previous song
                // state unchanged, since stop already ran.
                if (midiBytes == null || midiBytes.isEmpty()) {
                    listener?.onError("Hindi ma-decrypt ang kanta mula sa Karaoke Pro Blob container.")
                    return
                }
                parsed = MidiLyricParser.parse(midiBytes)

                // Write it out to a cache file for BASSMIDI/MediaPlayer playback
                val tmp = File(context.cacheDir, "current_playing.mid")
                try {
                    tmp.writeBytes(midiBytes)
                } catch (e: Exception) {
                    Log.e(TAG, "Error caching decrypted MIDI", e)
                    // Rethrown so the outer catch reports the failure through onError.
                    throw e
                }
                targetFile = tmp
            } else {
                // Only reached when the blob is unusable and songFile was not accepted above, so
                // here it ends with the file-not-found error.
                if (songFile == null || !songFile.exists() || songFile.length() == 0L) {
                    listener?.onError("Hindi makita ang file ng kanta: ${songFile?.name ?: song.filename}")
                    return
                }
                targetFile = songFile
                parsed = MidiLyricParser.parse(targetFile)
            }

            // Log parsed lyrics for debugging
            Log.d(TAG, "Song: ${song.title}, Parsed lines: ${parsed.lines.size}, Duration: ${parsed.durationMs}ms")
            for (i in parsed.lines.indices.take(5)) {
                val line = parsed.lines[i]
                Log.d(TAG, "  Line $i [${line.startMs} - ${line.endMs}]: ${line.fullText}")
            }

            // Set before playback starts, so endSyncProc reports the right song.
            currentSong = song
            currentParsed = parsed

            // Try BASS SoundFont Synthesizer for SMF/KAR files first!
            if (soundFontHandle == 0) {
                loadSoundFont()
            }

            var bassChan = 0
            val ext = targetFile.extension.lowercase()

            // Only kar, mid and midi go to BASSMIDI; any other extension opens as a standard BASS
            // audio stream.
            if (bassInitialized && (ext == "kar" || ext == "mid" || ext == "midi")) {
                // Open MIDI file via BASSMIDI
                bassChan = BASSMIDI.BASS_MIDI_StreamCreateFile(
                    targetFile.absolutePath,
                    0,
                    0,
                    BASS.BASS_DEFAULT,
                    1
                )
                if (bassChan != 0) {
                    // With no font loaded, the stream keeps whatever default fonts were set
                    // through handle 0.
                    if (soundFontHandle != 0) {
                        val fontConfig = arrayOf(
                            BASS_MIDI_FONT().apply {
                                font = soundFontHandle
                                preset = -1
                                bank = 0
                            },
                            BASS_MIDI_FONT().apply {
                                font = soundFontHandle
                                preset = -1
                                bank = 128
                            }
                        )
                        BASSMIDI.BASS_MIDI_StreamSetFonts(bassChan, fontConfig, fontConfig.size)
                    }
                }
            } else if (bassInitialized) {
                // Open MP3/Audio file via BASS standard stream
                bassChan = BASS.BASS_StreamCreateFile(targetFile.absolutePath, 0, 0, BASS.BASS_DEFAULT)
            }

            if (bassChan != 0) {
                currentChannel = bassChan
                // Applies the stored transpose and tempo to the new stream, since the setters
                // reach only a stream that exists when they run.
                applyBassPlaybackParams(bassChan)

                // Set sync on end of stream
                BASS.BASS_ChannelSetSync(
                    bassChan,
                    BASS.BASS_SYNC_END,
                    0,
                    endSyncProc,
                    null
                )

                BASS.BASS_ChannelPlay(bassChan, false)
                listener?.onSongStarted(song, parsed)
                startTicker()
                Log.i(TAG, "Playing '${song.title}' using authentic BASS SoundFont synthesizer!")
                return
            }

            // Fallback to MediaPlayer if BASS did not load
            Log.w(TAG, "BASS stream creation failed (code=${BASS.BASS_ErrorGetCode()}), falling back to MediaPlayer")
            val mp = MediaPlayer()
            try {
                // The input stream is closed once setDataSource returns, before prepare is called.
                FileInputStream(targetFile).use { fis ->
                    mp.setDataSource(fis.fd)
                }
                mp.prepare()
            } catch (e: Exception) {
                // Releasing here means a failed prepare leaves no native player behind before the
                // outer catch reports the error.
                mp.release()
                throw e
            }
            mp.setOnCompletionListener {
                stopTicker()
                listener?.onSongCompleted(song)
            }
            // Assigned before applyMediaPlayerParams, which works only on the mediaPlayer field.
            mediaPlayer = mp
            applyMediaPlayerParams()
            mp.start()
            listener?.onSongStarted(song, parsed)
            startTicker()

        } catch (e: Exception) {
            Log.e(TAG, "Error playing song", e)
            listener?.onError("Error sa pag-play ng kanta: ${e.localizedMessage}")
        }
    }

    /**
     * A paused BASS channel keeps currentChannel nonzero, so resume and replay still act on it.
     */
    fun pause() {
        if (currentChannel != 0) {
            BASS.BASS_ChannelPause(currentChannel)
            stopTicker()
        } else {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                    stopTicker()
                }
            }
        }
    }

    fun resume() {
        if (currentChannel != 0) {
            BASS.BASS_ChannelPlay(currentChannel, false)
            startTicker()
        } else {
            mediaPlayer?.let {
                if (!it.isPlaying) {
                    it.start()
                    startTicker()
                }
            }
        }
    }

    /**
     * With both players idle, this returns false.
     */
    fun isPlaying(): Boolean {
        if (currentChannel != 0) {
            return BASS.BASS_ChannelIsActive(currentChannel) == BASS.BASS_ACTIVE_PLAYING
        }
        return mediaPlayer?.isPlaying == true
    }

    fun stop() {
        stopTicker()
        if (currentChannel != 0) {
            try {
                BASS.BASS_ChannelStop(currentChannel)
                BASS.BASS_StreamFree(currentChannel)
            } catch (_: Exception) {}
            // Cleared so that later setter calls and ticker runs no longer touch the freed stream.
            currentChannel = 0
            // We don't free soundFontHandle since it is common to all channels
        }
        mediaPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (_: Exception) {}
        }
        mediaPlayer = null
    }

    fun replay() {
        if (currentChannel != 0) {
            // Rewinds to byte 0 and plays, so this works after completion as well as during
            // playback.
            BASS.BASS_ChannelSetPosition(currentChannel, 0, BASS.BASS_POS_BYTE)
            BASS.BASS_ChannelPlay(currentChannel, false)
            startTicker()
        } else {
            mediaPlayer?.let {
                it.seekTo(0)
                it.start()
                startTicker()
            }
        }
    }

    /**
     * The same per-channel transpose events and speed attribute as the setters, applied to a newly
     * created stream.
     */
    private fun applyBassPlaybackParams(chan: Int) {
        // Apply the key transpose to all non-percussion channels
        for (ch in 0 until 16) {
            if (ch == 9) continue
            BASSMIDI.BASS_MIDI_StreamEvent(chan, ch, 65537, keyTranspose + 100)
        }
        
        // Set playback speed/tempo factor
        val speedFactor = tempoPercent / 100f
        BASS.BASS_ChannelSetAttribute(chan, 0x12008, speedFactor)
    }

    private fun applyMediaPlayerParams() {
        mediaPlayer?.let { mp ->
            try {
                // Semitones become a frequency ratio of 2^(k/12): +12 gives 2.0, and -6 gives
                // about 0.707.
                val pitchFactor = Math.pow(2.0, keyTranspose / 12.0).toFloat()
                val speedFactor = tempoPercent / 100f
                val params = mp.playbackParams
                params.pitch = pitchFactor
                params.speed = speedFactor
                mp.playbackParams = params
            } catch (e: Exception) {
                Log.w(TAG, "Cannot set MediaPlayer playback params", e)
            }
        }
    }

    private fun startTicker() {
        // Removing any queued run first means repeated starts never leave two tickers running.
        stopTicker()
        tickerHandler.post(tickerRunnable)
    }

    private fun stopTicker() {
        tickerHandler.removeCallbacks(tickerRunnable)
    }

    /**
     * Frees the stream, the font and the engine. A later playSong brings BASS back, because its
     * loadSoundFont call reinitializes the engine.
     */
    fun release() {
        stop()
        if (soundFontHandle != 0) {
            BASSMIDI.BASS_MIDI_FontFree(soundFontHandle)
            soundFontHandle = 0
        }
        if (bassInitialized) {
            BASS.BASS_Free()
            bassInitialized = false
        }
    }

    companion object {
        private const val TAG = "KaraokePlayer"
    }
}

package com.selrovo.app.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File

/**
 * Mengelola video background (BGV) playback menggunakan ExoPlayer.
 * - Background video: mute, loop forever, diputar dari folder video (sub-folder bgv bila ada)
 * - MTV mode: unmute, play satu kali (REPEAT_MODE_OFF) dan memberi tahu listener saat selesai
 */
class BackgroundManager(
    private val context: Context,
    private val playerView: PlayerView
) {
    private var exoPlayer: ExoPlayer? = null
    private var videoFiles: MutableList<File> = mutableListOf()
    private var currentVideoIndex = 0
    private var isMtvMode = false

    interface MtvListener {
        fun onMtvCompleted()
        fun onMtvBuffering(isBuffering: Boolean) {}
        fun onMtvError(message: String)
    }

    var mtvListener: MtvListener? = null
    
    // Default AudioAttributes for media playback
    private val musicAudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    init {
        initializePlayer()
    }

    private fun initializePlayer() {
        // true lets ExoPlayer handle audio focus for this player.
        exoPlayer = ExoPlayer.Builder(context)
            .setAudioAttributes(musicAudioAttributes, true)
            .build()
            .apply {
                repeatMode = Player.REPEAT_MODE_ONE
                volume = 0f // CRITICAL: Background videos must be muted!
                playWhenReady = true

                // Penanganan listener playback mode (MTV mode)
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Background videos loop with REPEAT_MODE_ONE and are never reported. Only
                        // MTV and live TV playback reach the listener.
                        if (!isMtvMode) return
                        when (playbackState) {
                            Player.STATE_BUFFERING -> {
                                mtvListener?.onMtvBuffering(true)
                            }
                            Player.STATE_READY -> {
                                mtvListener?.onMtvBuffering(false)
                            }
                            Player.STATE_ENDED -> {
                                // Clear the buffering state before announcing completion, so the
                                // listener is not left showing a spinner.
                                mtvListener?.onMtvBuffering(false)
                                mtvListener?.onMtvCompleted()
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (isMtvMode) {
                            mtvListener?.onMtvError(error.localizedMessage ?: "Video error")
                        }
                    }
                })
            }

        playerView.player = exoPlayer
        playerView.useController = false
        playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    /**
     * Memuat daftar video dari folder SD Card, mendukung sub-folder bgv secara rekursif.
     */
    fun loadVideosFromDirectory(baseDir: File) {
        // Read the current file before clearing the list. After the rescan the same video is
        // looked up by name, so reloading does not restart what is already showing.
        val currentFile = getCurrentVideoFile()
        videoFiles.clear()

        val bgvDir = File(baseDir, "bgv")
        // When bgv exists only it is scanned, and videos elsewhere in baseDir are skipped. The
        // walk goes into nested folders.
        val actualDir = if (bgvDir.exists() && bgvDir.isDirectory) {
            bgvDir
        } else {
            baseDir
        }

        if (actualDir.exists()) {
            val files = actualDir.walkTopDown()
                .filter { it.isFile && (it.extension.equals("mp4", ignoreCase = true) || it.extension.equals("mkv", ignoreCase = true)) }
            files.forEach { videoFiles.add(it) }
        }

        // In MTV mode the list is refreshed but the MTV playback is left untouched.
        if (videoFiles.isNotEmpty() && !isMtvMode) {
            val matchIndex = if (currentFile != null) {
                videoFiles.indexOfFirst { it.name.equals(currentFile.name, ignoreCase = true) }
            } else {
                -1
            }
            
            // A match only moves the index and leaves playback running. With no match, or nothing
            // playing before, playback starts from the first video.
            if (matchIndex >= 0) {
                currentVideoIndex = matchIndex
            } else {
                playVideoAtIndex(0)
            }
        }
    }

    /**
     * Mengembalikan file BGV yang sedang aktif/diputar saat ini.
     */
    fun getCurrentVideoFile(): File? {
        return if (videoFiles.isNotEmpty() && currentVideoIndex in videoFiles.indices) {
            videoFiles[currentVideoIndex]
        } else null
    }

    /**
     * Menjalankan file BGV spesifik berdasarkan objek File dengan cepat tanpa reload direktori penuh.
     */
    fun playSpecificVideo(file: File) {
        if (file.exists() && !isMtvMode) {
            val matchIndex = videoFiles.indexOfFirst { it.absolutePath == file.absolutePath }
            if (matchIndex >= 0) {
                playVideoAtIndex(matchIndex)
            } else {
                // A file outside the scanned list is appended, and it stays there until the next
                // loadVideosFromDirectory.
                videoFiles.add(file)
                playVideoAtIndex(videoFiles.size - 1)
            }
        }
    }

    /**
     * Mengembalikan salinan daftar objek File video.
     */
    fun getVideoFiles(): List<File> = videoFiles.toList()

    /**
     * Memutar BGV berikutnya (Cycle).
     */
    fun nextBackground(): File? {
        if (videoFiles.isEmpty() || isMtvMode) return null
        playVideoAtIndex(currentVideoIndex + 1)
        return getCurrentVideoFile()
    }

    /**
     * Memutar video background dengan index tertentu (index dibungkus modulo jumlah video).
     */
    fun playVideoAtIndex(index: Int) {
        if (videoFiles.isEmpty() || isMtvMode) return

        // The index wraps by the list size, so with 3 videos nextBackground from index 2 plays 3 %
        // 3 = 0. A negative index stays negative after %, so callers must pass zero or more.
        currentVideoIndex = index % videoFiles.size
        val videoFile = videoFiles[currentVideoIndex]

        val mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile))
        exoPlayer?.apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f // Tetap bisu (muted)
            setMediaItem(mediaItem)
            prepare()
            play()
        }
    }

    /**
     * Memutar file MTV lokal. Menonaktifkan repeat, dan bersuara normal!
     */
    fun playMtvVideo(videoFile: File) {
        // Set before loading so the listener reports buffering, end and errors for this item. It
        // also makes nextBackground, playVideoAtIndex and playSpecificVideo do nothing until
        // restoreDefaultBackground.
        isMtvMode = true
        val mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile))
        exoPlayer?.apply {
            setAudioAttributes(musicAudioAttributes, true) // Pastikan jalur suara media aktif
            repeatMode = Player.REPEAT_MODE_OFF // Non-looping!
            volume = 1.0f // Suara MTV ON!
            setMediaItem(mediaItem)
            prepare()
            play()
        }
    }

    /**
     * Memutar Live TV stream URL dengan konfigurasi MTV player (unmuted).
     */
    fun playLiveTvStream(streamUrl: String) {
        isMtvMode = true
        val mediaItem = MediaItem.fromUri(Uri.parse(streamUrl))
        exoPlayer?.apply {
            setAudioAttributes(musicAudioAttributes, true)
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 1.0f
            setMediaItem(mediaItem)
            prepare()
            play()
        }
    }

    /**
     * Mengembalikan ke mode background default (mute + loop).
     */
    fun restoreDefaultBackground() {
        // Clear the flag first, because playVideoAtIndex returns early while MTV mode is on.
        isMtvMode = false
        exoPlayer?.apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
            if (videoFiles.isNotEmpty()) {
                playVideoAtIndex(currentVideoIndex)
            }
        }
    }

    fun isMtv(): Boolean = isMtvMode

    fun isPlaying(): Boolean = exoPlayer?.isPlaying == true

    fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    /**
     * duration is C.TIME_UNSET, a negative value, until it is known, and it is reported as 0 then.
     */
    fun getDuration(): Long = exoPlayer?.duration?.coerceAtLeast(0L) ?: 0L

    fun pause() {
        exoPlayer?.pause()
    }

    fun resume() {
        exoPlayer?.play()
    }

    /**
     * After this every call here does nothing, because the player is only created in init.
     */
    fun release() {
        exoPlayer?.release()
        exoPlayer = null
    }
}

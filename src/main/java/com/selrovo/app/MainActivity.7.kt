package com.selrovo.app

import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokeBlobReader
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.KaraokeScoreEngine
import com.selrovo.app.audio.ParsedKaraokeSong
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    private lateinit var binding: ActivityMainBinding

    private lateinit var player: KaraokePlayer
    private lateinit var scoreEngine: KaraokeScoreEngine
    private lateinit var bgManager: BackgroundManager

    private var songsFolder: File? = null

    // Blocking download; writes to a ".tmp" file first and then swaps it into place.
    private fun downloadSingleSongFile(urlStr: String, destFile: File): Boolean {
        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Connecting may take up to 10 s. The 60 s read timeout applies to each wait for data,
            // not to the whole transfer.
            conn.connectTimeout = 10000
            conn.readTimeout = 60000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "SelroVo-Android")
            // Only a 200 response counts as a download. Any other status returns false without
            // creating the temp file.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val tempFile = File(destFile.parentFile, destFile.name + ".tmp")
                conn.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // A zero-length or missing temp file leaves any existing copy of destFile
                // untouched and reports failure.
                if (tempFile.exists() && tempFile.length() > 0) {
                    // The old file is deleted before the rename, so the new file takes its place
                    // under the same name.
                    if (destFile.exists()) destFile.delete()
                    tempFile.renameTo(destFile)
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            Log.e("MainActivity", "Download song error: $urlStr", e)
            return false
        }
    }

    fun isSongDownloaded(song: Song): Boolean {
        // Blob songs count as present only while the blob is available. Otherwise they fall
        // through to the per-file check.
        if (KaraokeBlobReader.isBlobAvailable(this) && song.isBlob) return true
        
        // This is the same folder rule as downloadSongOffline: the external files dir if it
        // exists, else internal storage, with a "songs" subfolder.
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        
        val exact = File(sDir, song.filename)
        if (exact.exists() && exact.length() > 0) return true

        return false
    }

    fun downloadSongOffline(song: Song, onComplete: ((Boolean) -> Unit)? = null) {
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        if (!sDir.exists()) sDir.mkdirs()
        val destFile = File(sDir, song.filename)
        
        // A non-empty file already on disk skips the network and reports success at once.
        if (destFile.exists() && destFile.length() > 0) {
            Toast.makeText(this, "Naka-download na offline ang #${song.codeFormatted}!", Toast.LENGTH_SHORT).show()
            onComplete?.invoke(true)
            return
        }

        val typeLabel = if (song.isKtv) "KTV" else if (song.isMtv) "MTV" else "Kanta"
        Toast.makeText(this, "Dina-download ang $typeLabel #${song.codeFormatted}...", Toast.LENGTH_SHORT).show()
        // The blocking download runs on the IO dispatcher. The toast and onComplete then run on
        // the main thread. If the activity is destroyed first, the scope is cancelled and
        // onComplete may never run.
        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                downloadSingleSongFile(song.url, destFile)
            }
            if (success) {
                Toast.makeText(this@MainActivity, "✅ Na-download ang #${song.codeFormatted} offline!", Toast.LENGTH_SHORT).show()
            }
            onComplete?.invoke(success)
        }
    }

    private suspend fun fetchSongFromCloud(code: Int): Song? = withContext(Dispatchers.IO) {
        null
    }

    private fun checkForCloudSongUpdates() {
    }

    // ═══════════════════════════════════════════════════════════════
    // Queue / Playback Callbacks
    // ═══════════════════════════════════════════════════════════════
    

    private fun playNextReservedSong() {
        // Loading about:blank stops any embedded video before the next song or the idle screen
        // takes over.
        if (binding.wvMainVideoEmbed.visibility == View.VISIBLE) {
            binding.wvMainVideoEmbed.visibility = View.GONE
            binding.wvMainVideoEmbed.loadUrl("about:blank")
        }
        
        // popNext takes the head of the queue. When the queue is empty, this branch resets the HUD
        // and lyrics to an idle state.
        val nextSong = SongQueueManager.popNext()
        if (nextSong != null) {
            hideOsd()
            playSong(nextSong)
        } else {
            if (bgManager.isMtv) {
                bgManager.restoreDefaultBackground()
            }
            player.stop()
            binding.layoutTopHud.visibility = View.VISIBLE
            binding.karaokeLyricView.setSongPlaying(false)
            binding.karaokeLyricView.visibility = View.VISIBLE
            binding.karaokeLyricView.setSongInfo("", "", "")
            binding.karaokeLyricView.setLyrics(emptyList())
            binding.tvHudSongTitle.text = "TAPOS NA ANG KANTA"
            binding.tvHudSongSinger.text = "Pumili ng susunod na kanta sa Song Book o Keypad"
            clearOsd()
            showOsd()
        }
    }

    override fun onMtvCompleted() {
        // MTV callbacks may arrive off the main thread, so all view work is posted to it.
        runOnUiThread {
            binding.layoutVideoLoading.visibility = View.GONE
            bgManager.restoreDefaultBackground()
            playNextReservedSong()
        }
    }

    override fun onMtvError(message: String) {
        runOnUiThread {
            binding.layoutVideoLoading.visibility = View.GONE
            Toast.makeText(this, "⚠️ Error sa stream: $message", Toast.LENGTH_LONG).show()
            playNextReservedSong()
        }
    }

    override fun onMtvBuffering(isBuffering: Boolean) {
        runOnUiThread {
            if (isBuffering) {
                binding.layoutVideoLoading.visibility = View.VISIBLE
                // Live streams are detected only by the HUD title containing "LIVE TV".
                if (binding.tvHudSongTitle.text.toString().contains("LIVE TV")) {
                    binding.tvHudSongSinger.text = "⏳ NAGLOLOAD NG STREAM..."
                    binding.tvVideoLoadingText.text = "⏳ NAGLOLOAD NG LIVE STREAM..."
                } else {
                    binding.tvVideoLoadingText.text = "⏳ NAGLOLOAD NG VIDEO..."
                }
            } else {
                binding.layoutVideoLoading.visibility = View.GONE
                if (binding.tvHudSongTitle.text.toString().contains("LIVE TV")) {
                    binding.tvHudSongSinger.text = "● STREAMING LIVE"
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // KaraokePlayer.Listener Impl
    // ═══════════════════════════════════════════════════════════════

    override fun onSongStarted(song: Song, parsed: ParsedKaraokeSong) {
        runOnUiThread {
            hideOsd()
            binding.layoutTopHud.visibility = View.VISIBLE
            scoreEngine.startSong(parsed)
            binding.karaokeLyricView.setSongPlaying(true)
            binding.karaokeLyricView.visibility = View.VISIBLE
            binding.karaokeLyricView.setSongInfo(song.codeFormatted, song.cleanTitle, song.singer)
            binding.karaokeLyricView.setLyrics(parsed.lines)
            
            // No lyric lines means the song is treated as instrumental. A blank or "Unknown"
            // singer is replaced by a fixed label.
            if (parsed.lines.isEmpty()) {
                val baseSinger = if (song.singer.isNotBlank() && song.singer != "Unknown") song.singer else "KARAOKE MASTER"
                binding.tvHudSongSinger.text = "$baseSinger  •  INSTRUMENTAL"
            }
        }
    }

    override fun onPositionUpdate(currentMs: Long, totalMs: Long) {
        runOnUiThread {
            scoreEngine.updatePosition(currentMs)
            binding.karaokeLyricView.updatePosition(currentMs)
        }
    }

    override fun onSongCompleted(song: Song) {
        runOnUiThread {
            // Video-backed songs skip scoring and advance straight to the next reservation. Plain
            // songs stop the score engine and show the result instead.
            if (song.isMtv || song.isKtv || bgManager.isMtv) {
                bgManager.restoreDefaultBackground()
                playNextReservedSong()
            } else {
                val scoreResult = scoreEngine.stopSong()
                showScoreOnScreen(scoreResult)
            }
        }
    }

    override fun onError(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // SongQueueManager.QueueListener Impl
    // ═══════════════════════════════════════════════════════════════

    override fun onQueueChanged(queue: List<Song>) {
        runOnUiThread {
            updateReservedQueueUi(queue)
        }
    }

    private fun updateReservedQueueUi(queue: List<Song>) {
        // The reserve button is hidden whenever the queue changes, whether or not the queue is
        // empty.
        binding.btnHudReserveQueue.visibility = View.GONE
        if (queue.isEmpty()) {
            binding.layoutReservedQueue.visibility = View.GONE
            binding.layoutReservedBadgesList.removeAllViews()
        } else {
            binding.layoutReservedQueue.visibility = View.VISIBLE
            // Badges are rebuilt from scratch on each change, so removed songs disappear and none
            // are duplicated.
            binding.layoutReservedBadgesList.removeAllViews()
            for (song in queue) {
                // One badge per reserved song
                val badge = layoutInflater.inflate(R.layout.item_reserved_badge, binding.layoutReservedBadgesList, false) as TextView
                badge.text = song.codeFormatted
                badge.setOnClickListener {
                    showQueueDialog()
                }
                binding.layoutReservedBadgesList.addView(badge)
            }
        }
    }

}

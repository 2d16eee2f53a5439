package com.selrovo.app

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokeBlobReader
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener,
    SongQueueManager.QueueListener {

    private lateinit var binding: ActivityMainBinding

    private lateinit var player: KaraokePlayer
    private lateinit var bgManager: BackgroundManager

    private var songsFolder: File? = null
    private var currentPlayingSong: Song? = null

    /**
     * Lookup order: for MTV/KTV, the exact filename, then code-based names, then any file
     * containing the code. Then .kar and .mid/.midi files that have lyrics, then the exact file
     * even without lyrics, then loose name matches. Empty files are skipped except by the loose
     * scans. Returns null when the folder is missing or nothing matches.
     */
    private fun findSongFile(song: Song): File? {
        // This default folder must stay the same as the one in downloadAndPlaySong, so a
        // downloaded file is found on the next lookup.
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        if (!sDir.exists()) return null
        
        val possibleFolders = listOf(sDir)
        for (dir in possibleFolders) {
            // listFiles gives null on an I/O error, which is treated here as an empty folder.
            val allFiles = dir.listFiles() ?: emptyArray()
            
            // Hanapin para sa MTV/KTV videos kung ang kanta ay MTV o KTV
            if (song.isMtv || song.isKtv) {
                val f = File(dir, song.filename)
                if (f.exists() && f.length() > 0) return f
                
                // Subukan ang pangalang code + extension (e.g. 100001.mp4)
                val f2 = File(dir, "${song.code}.${song.ext}")
                if (f2.exists() && f2.length() > 0) return f2
                
                val f3 = File(dir, "${song.code}.mp4")
                if (f3.exists() && f3.length() > 0) return f3
                
                // Codes 100001 and 100002 each have one fixed extra filename to try.
                if (song.code == 100001) {
                    val f4 = File(dir, "91719.mp4")
                    if (f4.exists() && f4.length() > 0) return f4
                } else if (song.code == 100002) {
                    val f5 = File(dir, "91720.mp4")
                    if (f5.exists() && f5.length() > 0) return f5
                }
                
                // Maghanap sa tunay na file names na may code number sa loob
                val mtvByCode = allFiles.firstOrNull { 
                    it.name.contains(song.code.toString()) || it.name.equals(song.filename, ignoreCase = true) 
                }
                if (mtvByCode != null) return mtvByCode
            }
            
            // Mga structural checks para sa KAR / MIDI files
            val searchTokens = getSearchTokens(song.title)
            val nameWithoutExt = File(song.filename).nameWithoutExtension
            // The .kar with the same base name is tried before the exact filename, even when the
            // filename is a .mid.
            val karFileExact = File(dir, "$nameWithoutExt.kar")
            if (karFileExact.exists() && karFileExact.length() > 0L && hasLyricsInFile(karFileExact)) {
                return karFileExact
            }
            if (searchTokens.isNotEmpty()) {
                val matchingKar = allFiles.firstOrNull { f ->
                    f.extension.equals("kar", ignoreCase = true) && 
                    searchTokens.all { token -> f.name.lowercase().contains(token) }
                }
                // Only the first token-matching .kar is checked for lyrics. If it has none, no
                // other .kar is tried.
                if (matchingKar != null && hasLyricsInFile(matchingKar)) {
                    return matchingKar
                }
            }
            val f = File(dir, song.filename)
            if (f.exists() && f.length() > 0L && hasLyricsInFile(f)) {
                return f
            }
            if (searchTokens.isNotEmpty()) {
                val matchingMid = allFiles.firstOrNull { f2 ->
                    f2.name != song.filename && 
                    (f2.extension.equals("mid", ignoreCase = true) || f2.extension.equals("midi", ignoreCase = true)) &&
                    searchTokens.all { token -> f2.name.lowercase().contains(token) } && 
                    hasLyricsInFile(f2)
                }
                if (matchingMid != null) {
                    return matchingMid
                }
            }
            // A file without lyrics is used only after every lyric-bearing option has failed.
            if (f.exists() && f.length() > 0L) {
                return f
            }
            val found = allFiles.find { it.name.lowercase() == song.filename.lowercase() }
            if (found != null) return found
            if (searchTokens.isNotEmpty()) {
                val matchingAll = allFiles.find { f2 -> 
                    searchTokens.all { token -> f2.name.lowercase().contains(token) }
                }
                if (matchingAll != null) return matchingAll
            }
        }
        return null
    }

    internal fun playSong(song: Song) {
        // Itago muna kung may naglalaro pang cloud webview para sa seamless switch
        if (binding.wvMainVideoEmbed.visibility == View.VISIBLE) {
            binding.wvMainVideoEmbed.visibility = View.GONE
            binding.wvMainVideoEmbed.loadUrl("about:blank")
        }

        val fileToPlay = findSongFile(song)
        
        // Tingnan kung may magagamit na Blob
        val isBlobAvailable = KaraokeBlobReader.isBlobAvailable(this)
        
        // Kung walang local file at hindi ito makukuha sa Blob,
        // i-download mula sa Cloud
        if (fileToPlay == null && (!song.isBlob || !isBlobAvailable)) {
            downloadAndPlaySong(song)
            return
        }

        // This is set only after the download branch returns, so a pending download never becomes
        // the current song.
        currentPlayingSong = song
        
        binding.karaokeLyricView.setSongPlaying(true)
        
        // I-set ang song info sa lyric view
        binding.karaokeLyricView.setSongInfo(song.codeFormatted, song.cleanTitle, song.singer)
        clearOsd()
        hideOsd()
        
        if (!song.isMtv && !song.isKtv) {
            // RUTA PARA SA AUDIO KARAOKE (MIDI / KAR / MP3)
            if (bgManager.isMtv) bgManager.restoreDefaultBackground()
            binding.karaokeLyricView.visibility = View.VISIBLE
            binding.tvHudSongCode.text = song.codeFormatted
            binding.tvHudSongTitle.text = song.title.uppercase()
            binding.tvHudSongSinger.text = if (song.singer.isNotBlank() && song.singer != "Unknown") song.singer else "KARAOKE MASTER"
            binding.btnControlPlayPause.text = "⏸"
            player.playSong(song, fileToPlay)
        } else {
            // RUTA PARA SA VIDEO KARAOKE (MTV / KTV)
            player.stop()
            binding.karaokeLyricView.visibility = View.INVISIBLE
            binding.karaokeLyricView.setLyrics(emptyList())
            val kindBadge = if (song.isKtv) "🎤 [KTV]" else "🎬 [MTV]"
            val kindLabelShort = if (song.isKtv) "KTV KARAOKE" else "MTV VIDEO"
            
            binding.tvHudSongCode.text = song.codeFormatted
            binding.tvHudSongTitle.text = "$kindBadge ${song.title.uppercase()}"
            binding.tvHudSongSinger.text = if (song.singer.isNotBlank() && song.singer != "Unknown") song.singer else kindLabelShort
            binding.btnControlPlayPause.text = "⏸"
            if (fileToPlay != null) bgManager.playMtvVideo(fileToPlay)
        }
    }
    
    private fun downloadAndPlaySong(song: Song) {
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        sDir.mkdirs()
        // The download is saved under song.filename, which findSongFile checks first.
        val destFile = File(sDir, song.filename)
        
        val kindLabel = when {
            song.isKtv -> "KTV Video"
            song.isMtv -> "MTV Video"
            else -> "Kanta"
        }
        Toast.makeText(this, "Dina-download ang $kindLabel mula sa Cloud: #${song.codeFormatted}...", Toast.LENGTH_SHORT).show()
        binding.tvHudSongTitle.text = "⏳ DINA-DOWNLOAD: ${song.title.uppercase()}"
        binding.tvHudSongSinger.text = "Kumukuha ng video mula sa Cloud Server..."
        lifecycleScope.launch { downloadAndPlaySongBlock(destFile, this@MainActivity, song) }
    }

}

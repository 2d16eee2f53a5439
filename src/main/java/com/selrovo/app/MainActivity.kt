package com.selrovo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.KaraokeScoreEngine
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.CinemaContinueManager
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.data.TmdbMovie
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.server.CloudRoomManager
import com.selrovo.app.server.KaraokeRemoteServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, com.selrovo.app.media.BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    internal lateinit var binding: ActivityMainBinding
    internal lateinit var db: KaraokeDatabase
    private lateinit var cloudRoomManager: CloudRoomManager
    internal lateinit var player: KaraokePlayer
    internal lateinit var sfx: SoundEffectsManager
    internal lateinit var scoreEngine: KaraokeScoreEngine
    internal lateinit var bgManager: BackgroundManager

    private var isControlsVisible = true
    private val autoHideHandler = Handler(Looper.getMainLooper())
    private val autoHideRunnable = Runnable { hideControls() }
    /**
     * The controls hide after 4 s without interaction.
     */
    private val AUTO_HIDE_DELAY_MS = 4000L

    internal var searchJob: Job? = null
    private var mainInlineSearchJob: Job? = null
    internal var songsFolder: File? = null
    internal var baseMediaFolder: File? = null
    internal var currentPlayingSong: Song? = null
    internal var osdMatchedSong: Song? = null
    internal var remoteServer: KaraokeRemoteServer? = null
    internal var cachedAvailableFiles: MutableSet<String> = mutableSetOf()

    internal var osdCode: String = ""
    private val osdHideHandler = Handler(Looper.getMainLooper())
    private val osdHideRunnable = Runnable { hideOsdIfPlaying() }
    /**
     * The OSD code entry hides after 6 s.
     */
    private val OSD_TIMEOUT_MS = 6000L

    private var activeDialogCount = 0

    internal var onCustomVideoImportedCallback: (() -> Unit)? = null
    /**
     * Registered at construction so it exists before the activity starts. A null uri means the
     * picker was cancelled, and nothing is imported then.
     */
    private val pickCustomBgvLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            importCustomBgvVideo(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before the layout is inflated.
        setFullScreen()
        // Volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize Database
        db = KaraokeDatabase.getInstance(this)

        // Initialize Media Engine
        player = KaraokePlayer(this).apply {
            setListener(this@MainActivity)
        }

        // Initialize SFX Engine
        sfx = SoundEffectsManager(this)

        // Initialize Score Engine
        scoreEngine = KaraokeScoreEngine(this)

        // Initialize Background Video Manager
        bgManager = BackgroundManager(this, binding.playerViewBackground)
        bgManager.setMtvListener(this)

        // Verify & Request Dangerous Permissions (mic + media storage)
        checkRequiredPermissions()

        // Load Song Library & MTV Videos from File System
        locateMediaFolders()

        // Configure Touch & Key Listeners
        setupControls()

        // Setup Karaoke Mode Quick-Input Search Engine
        setupMainInlineSearch()

        // Setup Touch OSD Remote Controls
        setupOsdControls()

        // Initialize Remote Control Server
        setupRemoteServer()

        // Register Queue Listener
        SongQueueManager.addListener(this)

        // Trigger app update check
        checkForAppUpdates()

        // Handle Cinema intents
        handleCinemaIntent(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later getIntent() sees this one rather than the intent
        // that first started the activity.
        setIntent(intent)
        handleCinemaIntent(intent)
    }

    private fun handleCinemaIntent(intent: android.content.Intent?) {
        // Only intents marked as cinema mode do anything here. Missing extras fall back to id 0,
        // rating 8.0, season 1 and episode 1.
        if (intent?.getStringExtra("EXTRA_MODE") == "CINEMA") {
            val movieId = intent.getLongExtra("EXTRA_MOVIE_ID", 0L)
            val title = intent.getStringExtra("EXTRA_MOVIE_TITLE") ?: "MOVIE"
            val rawType = intent.getStringExtra("EXTRA_MEDIA_TYPE") ?: "movie"
            val rating = intent.getDoubleExtra("EXTRA_RATING", 8.0)
            val year = intent.getStringExtra("EXTRA_YEAR") ?: ""

            // Karaoke playback and the lyrics, dimming and digit overlays are all torn down before
            // the movie HUD takes the screen.
            binding.btnBackToCinema.visibility = android.view.View.VISIBLE
            
            // Stop any background playback and hide karaoke containers
            if (player.isPlaying) {
                player.stop()
            }
            if (bgManager.isPlaying) {
                bgManager.pause()
            }
            clearOsd()
            hideOsd()
            binding.karaokeLyricView.setSongPlaying(false)
            binding.karaokeLyricView.setLyrics(emptyList())
            binding.karaokeLyricView.visibility = View.GONE
            binding.viewDimOverlay.visibility = View.GONE
            binding.layoutOsdRemoteDigits.visibility = View.GONE

            // Show movie details in the HUD
            binding.tvHudSongTitle.text = "🎬 CINEMA: ${title.uppercase()}"
            binding.tvHudSongSinger.text = "RATING: ⭐ $rating • RELEASE: $year"
            binding.tvHudSongCode.text = "MOVIE"
            binding.layoutTopHud.visibility = View.VISIBLE

            val season = intent.getIntExtra("EXTRA_SEASON", 1)
            val episode = intent.getIntExtra("EXTRA_EPISODE", 1)

            val movie = TmdbMovie(
                id = movieId,
                title = title,
                posterPath = "",
                imdbId = null,
                overview = null,
                rating = rating,
                releaseDate = year,
                mediaType = rawType
            )

            // Save to watch progress history
            CinemaContinueManager.addOrUpdateWatched(this, movie, season, episode, 50)

            // Resolve and play the movie stream
            resolveAndPlayMovieStream(movie, season, episode)
        }
    }

    private fun checkForAppUpdates() {
        // Tied to the activity lifecycle, so the check is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            com.selrovo.app.utils.GitHubUpdater.checkForAppUpdates(this@MainActivity)
        }
    }

    private fun checkRequiredPermissions() {
        val permsToRequest = mutableListOf<String>()

        val micGranted = androidx.core.content.ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (!micGranted) {
            permsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }

        // File-access: media audio permission on API 33+, external storage below
        val readPerm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        val fileGranted = androidx.core.content.ContextCompat.checkSelfPermission(
            this, readPerm
        ) == PackageManager.PERMISSION_GRANTED

        if (!fileGranted) {
            permsToRequest.add(readPerm)
        }

        // Storage write permission (API 29 and below)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        // Video read permission (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_MEDIA_VIDEO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
        }

        if (permsToRequest.isNotEmpty()) {
            // The request code 2001 must match the check in onRequestPermissionsResult. No dialog
            // appears when everything is already granted.
            ActivityCompat.requestPermissions(
                this,
                permsToRequest.toTypedArray(),
                2001
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whether or not anything was granted. Files may now be readable, so the song cache
        // is rebuilt; if access was denied, the rescan just finds nothing new.
        if (requestCode == 2001) {
            // Re-scan songs folder now that file permission may just have been granted
            refreshAvailableSongsCache()
        }
    }

    private fun setFullScreen() {
        // Status bar cutout handling for notch devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Bars can come back after a swipe or a dialog, so full-screen mode is applied again
            // each time focus returns.
            setFullScreen()
        }
    }

    private fun locateMediaFolders() {
        // getExternalFilesDir returns null when shared storage is unavailable, so media then falls
        // back to internal storage.
        baseMediaFolder = getExternalFilesDir(null) ?: filesDir
        songsFolder = File(baseMediaFolder, "songs")
        if (!songsFolder!!.exists()) {
            songsFolder!!.mkdirs()
        }

        // Load MTV backgrounds
        baseMediaFolder?.let { base ->
            bgManager.loadVideosFromDirectory(base)
        }

        // Index offline library
        refreshAvailableSongsCache()
    }

    internal fun refreshAvailableSongsCache() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Names are stored lowercased, so a lookup must lowercase its key too. Only plain
            // files directly inside the songs folder count, and subfolders are not scanned.
            // listFiles() returns null when the folder can't be read, and that folder is then
            // skipped.
            cachedAvailableFiles.clear()
            val possiblePaths = mutableListOf<File>()
            
            // Check external storage scoped folder
            val folder = songsFolder
            if (folder != null && folder.exists()) {
                possiblePaths.add(folder)
            }

            possiblePaths.forEach { dir ->
                dir.listFiles()?.forEach { f ->
                    if (f.isFile) cachedAvailableFiles.add(f.name.lowercase())
                }
            }
        }
    }

}

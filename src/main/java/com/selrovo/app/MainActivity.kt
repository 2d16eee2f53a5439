/*
 * Runs the main karaoke screen. It builds a MIDI/KAR player, a background-video manager, a score
 * engine and sound effects, and drives a full-screen layout from touch, hardware keys, a keypad
 * dialog and a remote-control server. Every song-code input ends in osdCode, which is matched to a
 * Song and then played, reserved or first-reserved through SongQueueManager. When a song ends,
 * player and video callbacks come back here to show a score or pop the next reserved song. Every
 * dialog goes through registerDialog, whose counter keeps the HUD up and passes keys to the dialog
 * while any is open. Inline-search and dialog state lives in Ref holders shared by closures and
 * helper methods.
 */
package com.selrovo.app

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selrovo.app.audio.KaraokeBlobReader
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.KaraokeScoreEngine
import com.selrovo.app.audio.MidiLyricParser
import com.selrovo.app.audio.ParsedKaraokeSong
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.BgvItem
import com.selrovo.app.data.CinemaContinueManager
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.LiveTvChannel
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.data.SoundFontItem
import com.selrovo.app.data.TmdbMovie
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.refreshAvailableSongsCache as scanAvailableSongsCache
import com.selrovo.app.server.CloudRoomManager
import com.selrovo.app.server.KaraokeRemoteServer
import com.selrovo.app.ui.BgvAdapter
import com.selrovo.app.ui.FolderAdapter
import com.selrovo.app.ui.FolderItem
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.LiveTvAdapter
import com.selrovo.app.ui.QueueAdapter
import com.selrovo.app.ui.SongAdapter
import com.selrovo.app.ui.SoundFontAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * The activity is its own listener for the player, the background/MTV manager and the queue. Those
 * callbacks can arrive off the main thread, so each override below wraps its view work in
 * runOnUiThread.
 */
class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    /**
     * View binding for the whole screen. It is assigned in onCreate right after setFullScreen and
     * before any view is touched, so every other method can assume it is initialized.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * Song database handle from KaraokeDatabase.getInstance. The songbook and OSD lookups query it
     * from lifecycleScope coroutines.
     */
    internal lateinit var db: KaraokeDatabase
    /**
     * Null until setupRemoteServer finishes. showRemoteConnectionDialog reads roomPin from it and
     * swaps its onPinChangedListener while the QR dialog is open.
     */
    internal var cloudRoomManager: CloudRoomManager? = null
    /**
     * Created in onCreate with listener = this, so onSongStarted, onPositionUpdate,
     * onSongCompleted and onError below receive its events.
     */
    internal lateinit var player: KaraokePlayer
    /**
     * Plays beeps, spoken digits and score themes. The frequency and duration pairs passed to
     * playBeep differ per action so each button has its own sound.
     */
    internal lateinit var sfx: SoundEffectsManager
    internal lateinit var scoreEngine: KaraokeScoreEngine
    /**
     * Owns the background video surface (playerViewBackground). It plays default backgrounds,
     * MTV/KTV song videos and Live TV streams. isMtv() tells the controls whether a video song,
     * rather than a MIDI song, is active.
     */
    internal lateinit var bgManager: BackgroundManager

    /**
     * Starts true because the layout shows the HUD on launch. The end actions of the hide
     * animations re-check this flag, so a showControls that arrives during the 300 ms hide leaves
     * the views visible.
     */
    private var isControlsVisible = true
    /**
     * Bound to the main looper, so autoHideRunnable runs on the UI thread and can touch views
     * directly.
     */
    private val autoHideHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by scheduleControlsAutoHide and removed by cancelControlsAutoHide and onDestroy. It
     * only calls hideControls, which itself refuses to hide while a dialog is open.
     */
    private val autoHideRunnable = Runnable { hideControls() }
    /**
     * Controls hide 4000 ms after the last ACTION_DOWN or showControls call, because each of those
     * reschedules this delay from zero.
     */
    private val AUTO_HIDE_DELAY_MS = 4000L

    internal var searchJob: Job? = null
    /**
     * Kept so loadInlineSongs can cancel the previous inline load before launching a new one. A
     * superseded query or category is then cancelled instead of running alongside the new one.
     */
    private var mainInlineSearchJob: Job? = null
    /**
     * Set to <media base>/songs in locateMediaFolders. findSongFile, the download methods and
     * isSongDownloaded rebuild the same path from getExternalFilesDir or filesDir when this is
     * still null.
     */
    internal var songsFolder: File? = null
    internal var baseMediaFolder: File? = null
    /**
     * Set by playSong only after a playable source is found. showScoreOnScreen reads it to save
     * the score, so a song that went to download first is not recorded until it actually plays.
     */
    internal var currentPlayingSong: Song? = null
    /**
     * The Song that the current osdCode resolved to, or null. The play, reserve and first-reserve
     * helpers act on it directly when it is set, and otherwise start their own lookup by the
     * numeric code.
     */
    internal var osdMatchedSong: Song? = null
    internal var remoteServer: KaraokeRemoteServer? = null
    internal var cachedAvailableFiles: MutableSet<String> = mutableSetOf()

    /**
     * Digits typed from hardware keys or the keypad. Both input paths refuse a digit once the
     * length is 6, so the value always fits toIntOrNull; for example "123456" becomes 123456.
     */
    internal var osdCode: String = ""
    /**
     * A separate main-looper handler from autoHideHandler, so hiding the OSD digits and hiding the
     * HUD can be scheduled and cancelled independently.
     */
    private val osdHideHandler = Handler(Looper.getMainLooper())
    /**
     * Hides the digit row only if something is playing, so the centered idle prompt never times
     * out.
     */
    private val osdHideRunnable = Runnable { hideOsdIfPlaying() }
    /**
     * The digit row hides 6000 ms after the last showOsd or resetOsdTimeout call, but only while a
     * song, MTV video or Live TV stream is playing.
     */
    private val OSD_TIMEOUT_MS = 6000L

    /**
     * Count of open registered dialogs. It is raised in registerDialog and lowered in each
     * dialog's dismiss listener, and never goes below 0. While it is above 0, hideControls returns
     * early, no auto-hide is scheduled, and dispatchKeyEvent hands every key to default handling.
     */
    private var activeDialogCount = 0

    /**
     * Holds the refresh that onImportCustomBgvClicked prepares for the open background-video
     * dialog: reload the merged list, the active name, the summary and the Custom filter.
     */
    internal var onCustomVideoImportedCallback: (() -> Unit)? = null
    /**
     * registerForActivityResult has to run while the activity is being created, before it is
     * started, so it is done in the field initializer. GetContent returns null when the user backs
     * out of the picker.
     */
    private val pickCustomBgvLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Only a chosen URI is imported; a cancelled pick does nothing.
            importCustomBgvVideo(uri)
        }
    }

    /**
     * The order matters. The window is made full-screen before the layout is attached, and player,
     * sfx, scoreEngine and bgManager are built before setupControls, setupOsdControls and
     * setupRemoteServer register handlers that use them. The cinema intent is handled last, so it
     * can stop the player and background that were just created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the first layout pass already runs edge to edge with
        // the system bars hidden.
        setFullScreen()
        // Makes the hardware volume keys change the music stream, which the karaoke audio plays
        // on, even when nothing is sounding.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC)

        // Inflated once. Every later binding.* reference depends on this assignment.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize Database
        db = KaraokeDatabase.getInstance(this)

        // Initialize Media Engine
        player = KaraokePlayer(this).apply {
            // The apply block sets the listener before the player is stored, so no player event
            // can be delivered before MainActivity is wired in.
            listener = this@MainActivity
        }

        // Initialize SFX Engine
        sfx = SoundEffectsManager(this)

        // Initialize Score Engine
        scoreEngine = KaraokeScoreEngine(this)

        // Initialize Background Video Manager
        bgManager = BackgroundManager(this, binding.playerViewBackground)
        // Routes MTV completion, error and buffering events to onMtvCompleted, onMtvError and
        // onMtvBuffering below.
        bgManager.mtvListener = this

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

    /**
     * Called when an existing instance is relaunched, for example from CinemaActivity with cinema
     * extras. The new intent is handled without recreating the screen.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() calls return this intent rather than the one that
        // first created the activity.
        setIntent(intent)
        // Each new intent is checked again, so picking another movie switches the embedded stream
        // in place.
        handleCinemaIntent(intent)
    }

    /**
     * Does anything only when EXTRA_MODE is "CINEMA". It stops karaoke and background playback,
     * hides the lyric and digit layers, shows the movie in the HUD, records watch progress, then
     * loads the stream. Intents from the launcher carry no such extra and pass straight through.
     */
    private fun handleCinemaIntent(intent: android.content.Intent?) {
        // The safe call makes a null intent compare unequal to "CINEMA", so onCreate can pass
        // intent without its own null check.
        if (intent?.getStringExtra("EXTRA_MODE") == "CINEMA") {
            // A missing id becomes 0L, which resolveAndPlayMovieStream still places into the embed
            // URL.
            val movieId = intent.getLongExtra("EXTRA_MOVIE_ID", 0L)
            val title = intent.getStringExtra("EXTRA_MOVIE_TITLE") ?: "MOVIE"
            val rawType = intent.getStringExtra("EXTRA_MEDIA_TYPE") ?: "movie"
            // A missing rating reads as 8.0 in the HUD text below.
            val rating = intent.getDoubleExtra("EXTRA_RATING", 8.0)
            val year = intent.getStringExtra("EXTRA_YEAR") ?: ""

            // The back button is the only control that undoes this mode. Its handler restores the
            // dim overlay and digit row hidden here and clears the web view.
            binding.btnBackToCinema.visibility = android.view.View.VISIBLE
            
            // Stop any background playback and hide karaoke containers
            if (player.isPlaying()) {
                // Only a playing MIDI song is stopped; a paused one is left in the player.
                player.stop()
            }
            if (bgManager.isPlaying()) {
                // The background or MTV video is paused rather than released, so onResume and the
                // back-to-cinema path can resume it later.
                bgManager.pause()
            }
            // clearOsd resets the code and prompt. hideOsd then hides the digit row
            // unconditionally, because clearOsd only hides it while something counts as playing.
            clearOsd()
            hideOsd()
            // Clearing isSongPlaying makes isAnySongPlaying stop treating a finished karaoke song
            // as active while the movie runs.
            binding.karaokeLyricView.isSongPlaying = false
            binding.karaokeLyricView.setLyrics(emptyList())
            binding.karaokeLyricView.visibility = View.GONE
            binding.viewDimOverlay.visibility = View.GONE
            // The digit row is GONE for the whole movie. showOsd, which the keypad and digit keys
            // call, makes it visible again.
            binding.layoutOsdRemoteDigits.visibility = View.GONE

            // Show movie details in the HUD
            binding.tvHudSongTitle.text = "🎬 CINEMA: ${title.uppercase()}"
            // The rating is printed as the raw Double, so 8.0 shows as "8.0" and 7.25 as "7.25".
            binding.tvHudSongSinger.text = "RATING: ⭐ $rating • RELEASE: $year"
            binding.tvHudSongCode.text = "MOVIE"
            // The HUD is forced visible so the movie title shows even if the controls had
            // auto-hidden.
            binding.layoutTopHud.visibility = View.VISIBLE

            // Season and episode default to 1. resolveAndPlayMovieStream only places them in the
            // URL when mediaType is "tv".
            val season = intent.getIntExtra("EXTRA_SEASON", 1)
            val episode = intent.getIntExtra("EXTRA_EPISODE", 1)

            // Only id, title, rating, release year and media type come from the intent. The
            // poster, backdrop and overview stay blank because the history entry and the stream
            // URL need nothing more.
            val movie = TmdbMovie(
                id = movieId,
                title = title,
                posterPath = "",
                backdropPath = null,
                overview = "",
                voteAverage = rating,
                releaseDate = year,
                mediaType = rawType
            )

            // Save to watch progress history
            CinemaContinueManager.addOrUpdateWatched(this, movie, season, episode, 50)

            // Resolve and play the movie stream
            resolveAndPlayMovieStream(movie, season, episode)
        }
    }

    /**
     * Fires the background update check without waiting. Running it on lifecycleScope cancels it
     * if the activity is destroyed first.
     */
    private fun checkForAppUpdates() {
        // The coroutine starts on the main dispatcher. checkForAppUpdatesInBackground receives
        // control there and decides itself where its work runs.
        lifecycleScope.launch {
            checkForAppUpdatesInBackground()
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in one system prompt
     * with request code 2001. On API 33, for example, with nothing granted, the list is
     * RECORD_AUDIO, READ_MEDIA_AUDIO and READ_MEDIA_VIDEO.
     */
    private fun checkRequiredPermissions() {
        // Empty when everything is already granted; no prompt is shown then.
        val permsToRequest = mutableListOf<String>()

        // The microphone permission is requested whatever the API level.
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

        // Checked against whichever permission the SDK branch above chose.
        val fileGranted = androidx.core.content.ContextCompat.checkSelfPermission(
            this, readPerm
        ) == PackageManager.PERMISSION_GRANTED

        if (!fileGranted) {
            permsToRequest.add(readPerm)
        }

        // Storage write permission (API 29 and below)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // WRITE_EXTERNAL_STORAGE is only requested up to API 29. From API 30 the platform no
            // longer grants broad write access through it.
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        // Video read permission (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Video files need their own permission from API 33. READ_MEDIA_AUDIO alone does not
            // cover them.
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_MEDIA_VIDEO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
        }

        // Skipping the request when nothing is missing avoids an empty prompt. The answer arrives
        // in onRequestPermissionsResult with the same code 2001.
        if (permsToRequest.isNotEmpty()) {
            // Asynchronous: the user's choice is not known when this returns, which is why the
            // rescan waits for the result callback.
            ActivityCompat.requestPermissions(
                this,
                permsToRequest.toTypedArray(),
                2001
            )
        }
    }

    /**
     * Handles the answer to checkRequiredPermissions' single request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rescans for request 2001 whatever was granted or denied, so a newly granted storage
        // permission is picked up without a restart.
        if (requestCode == 2001) {
            // Re-scan songs folder now that file permission may just have been granted
            refreshAvailableSongsCache()
        }
    }

    /**
     * Hides the status and navigation bars, draws content behind them and keeps the screen awake.
     * It is called again on focus gain, on resume and when the last dialog closes, because dialogs
     * and system UI can bring the bars back.
     */
    private fun setFullScreen() {
        // Status bar cutout handling for notch devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes object is changed in place. The cutout mode is set before the insets
            // calls below.
            val lp = window.attributes
            // SHORT_EDGES lets the layout extend into a notch on the short screen edges instead of
            // leaving a black strip.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // With decorFitsSystemWindows false the root view is laid out under the bar areas rather
        // than being inset.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // systemBars covers both the status and the navigation bar.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars briefly as an overlay, after which they hide again without this
        // method running.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Regaining focus, for example after a system dialog or the notification shade, re-applies
     * full-screen, since those can leave the bars showing.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus is ignored; the bars are only re-hidden once focus returns.
        if (hasFocus) {
            setFullScreen()
        }
    }

    /**
     * Resolves the media base folder, makes sure songs/ exists, loads background videos from the
     * base, then starts the song-cache scan.
     */
    private fun locateMediaFolders() {
        // getExternalFilesDir returns null when shared storage is unavailable. The app-private
        // filesDir is used then, and the songs and bgv paths elsewhere apply the same fallback.
        baseMediaFolder = getExternalFilesDir(null) ?: filesDir
        // Every other songs-folder lookup falls back to this same path, so files downloaded before
        // this runs still land in the same place.
        songsFolder = File(baseMediaFolder, "songs")
        // mkdirs also creates missing parents. Its result is not checked, so a folder that cannot
        // be created simply shows up as missing in later exists() checks.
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

    /**
     * Runs the top-level scan on the IO dispatcher so directory listing never blocks the UI
     * thread. It is called from locateMediaFolders, after a permission answer and on every resume.
     */
    internal fun refreshAvailableSongsCache() {
        // Dispatchers.IO is used because the scan walks the file system.
        lifecycleScope.launch(Dispatchers.IO) {
            // The import alias points at the top-level refreshAvailableSongsCache. Calling the
            // plain name here would resolve to this member function and recurse forever.
            scanAvailableSongsCache()
        }
    }

    /**
     * Wires every HUD and bottom-bar button to the player, background manager, queue and dialogs.
     * It ends by scheduling the first auto-hide.
     */
    private fun setupControls() {
        // Keypad dial
        binding.btnControlKeypad.setOnClickListener {
            // The keypad dialog also shows the digit OSD so typed codes are visible above it.
            showKeypadDialog()
        }

        // Open Cinema Activity
        binding.btnControlCinema.setOnClickListener {
            // Opens the separate cinema screen; this activity keeps running underneath.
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
        
        // Tapping anywhere on the reserved-queue strip opens the same dialog as the HUD queue
        // button.
        binding.layoutReservedQueue.setOnClickListener {
            showQueueDialog()
        }

        // Remote Info
        binding.btnHudRemoteInfo.setOnClickListener {
            showRemoteConnectionDialog()
        }

        // Close the embedded video, if shown, and return to Cinema
        binding.btnBackToCinema.setOnClickListener {
            // Restores the layers that handleCinemaIntent hid. Without this, returning to karaoke
            // later would leave the dim overlay and digit row missing.
            binding.btnBackToCinema.visibility = View.GONE
            binding.viewDimOverlay.visibility = View.VISIBLE
            binding.layoutOsdRemoteDigits.visibility = View.VISIBLE
            // The web view is only cleared when it is showing, so pressing back twice does not
            // reload about:blank again.
            if (binding.wvMainVideoEmbed.visibility == View.VISIBLE) {
                binding.wvMainVideoEmbed.visibility = View.GONE
                // Loading about:blank unloads the movie page, which stops its audio and video
                // instead of leaving them running while hidden.
                binding.wvMainVideoEmbed.loadUrl("about:blank")
            }
            // A new CinemaActivity intent is started. Cinema intents return through onNewIntent if
            // this instance is reused.
            startActivity(Intent(this, CinemaActivity::class.java))
        }

        // Tempo control (Cycle through 80%, 90%, 100%, 110%, 120%)
        binding.tvHudTempo.setOnClickListener {
            // Cycles the tempo 100 → 110 → 120 → 80 → 90 → 100 on each tap. Any value outside that
            // cycle, for example 95, goes back to 100.
            val currentTempo = player.tempoPercent
            // The else branch maps the 90 step and any unexpected value to 100.
            val nextTempo = when (currentTempo) {
                100 -> 110
                110 -> 120
                120 -> 80
                80 -> 90
                else -> 100
            }
            // The player applies the new tempo. The label uses nextTempo, not a read-back from the
            // player.
            player.tempoPercent = nextTempo
            // Updated on every tap, so the label matches the value just set.
            binding.tvHudTempo.text = "TEMPO: $nextTempo%"
            sfx.playBeep(800, 40)
        }

        // Key down
        binding.btnControlKeyMinus.setOnClickListener {
            // No range check is done here. The label below reads keyTranspose back from the
            // player, so any limit the player applies is what the user sees.
            val newKey = player.keyTranspose - 1
            player.keyTranspose = newKey
            // Positive values get an explicit plus sign: +2, 0, -3.
            binding.tvHudKey.text = "KEY: " + player.keyTranspose.let { if (it > 0) "+$it" else "$it" }
            // Key-down uses a 440 Hz beep and key-up a 660 Hz one, so the direction can be heard.
            sfx.playBeep(440, 40)
        }

        // Key up
        binding.btnControlKeyPlus.setOnClickListener {
            val newKey = player.keyTranspose + 1
            player.keyTranspose = newKey
            binding.tvHudKey.text = "KEY: " + player.keyTranspose.let { if (it > 0) "+$it" else "$it" }
            sfx.playBeep(660, 40)
        }

        // Open background video manager dialog
        binding.btnControlBgVideo.setOnClickListener {
            // The dialog is opened first; the beep is only feedback.
            showBgvManagerDialog()
            sfx.playBeep(880, 50)
        }

        // Hold for direct next video
        binding.btnControlBgVideo.setOnLongClickListener {
            // nextBackground can return null, for example with no backgrounds loaded. The toast
            // then uses a fallback phrase instead of a file name.
            val nextFile = bgManager.nextBackground()
            // The fallback is a display phrase, not a file that is looked up.
            val name = nextFile?.name ?: "susunod na video"
            sfx.playBeep(880, 50)
            android.widget.Toast.makeText(this, "Nalipat ang background: $name", android.widget.Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so the normal click, which opens the dialog,
            // does not also fire.
            true
        }

        // SoundFont dialog
        binding.btnControlSoundFont.setOnClickListener {
            showSoundFontDialog()
        }

        // Replay / Rewind
        binding.btnControlReplay.setOnClickListener {
            // For a video song, replay means seeking the video to 0; otherwise the MIDI player
            // restarts its song.
            if (bgManager.isMtv()) {
                bgManager.seekTo(0)
            } else {
                // Used whenever bgManager is not in MTV mode, even if no MIDI song is loaded.
                player.replay()
            }
        }

        // Play / Pause toggle
        binding.btnControlPlayPause.setOnClickListener {
            // The play/pause button controls whichever engine owns the current song. Its glyph
            // shows the action available next: ▶ while paused, ⏸ while playing.
            if (bgManager.isMtv()) {
                if (bgManager.isPlaying()) {
                    bgManager.pause()
                    binding.btnControlPlayPause.text = "▶"
                } else {
                    bgManager.resume()
                    binding.btnControlPlayPause.text = "⏸"
                }
            } else {
                // isPlaying is false both when paused and when nothing is loaded. In either case
                // the button calls resume and shows ⏸.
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
            // Both states are read before anything is stopped, so the branch chosen reflects what
            // was active at the tap.
            val isMtvPlaying = bgManager.isMtv()
            // Only a MIDI song that is actually playing counts. A paused MIDI song falls to the
            // last branch and skips to the next reserved song without a score.
            val isMidiPlaying = player.isPlaying()

            // A video song is ended by restoring the default background, then the queue advances
            // at once; videos get no score.
            if (isMtvPlaying) {
                bgManager.restoreDefaultBackground()
                playNextReservedSong()
            } else if (isMidiPlaying) {
                // A playing MIDI song stops and its score is shown. The queue is not popped in
                // this branch.
                player.stop()
                // stopSong ends scoring and returns the result that showScoreOnScreen displays and
                // saves.
                val scoreResult = scoreEngine.stopSong()
                showScoreOnScreen(scoreResult)
            } else {
                // With nothing playing, Next just starts the next reserved song, or shows the idle
                // screen if the queue is empty.
                playNextReservedSong()
            }
        }

        // Show/Hide controls on overlay or lyric tap
        binding.viewDimOverlay.setOnClickListener {
            // Tapping the dim overlay toggles the HUD. dispatchTouchEvent already reveals hidden
            // controls on any touch, so in practice this mostly hides them.
            if (isControlsVisible) hideControls() else showControls()
        }
        // Taps on the lyrics toggle the HUD the same way as taps on the overlay.
        binding.karaokeLyricView.setOnClickListener {
            if (isControlsVisible) hideControls() else showControls()
        }

        // Auto-hide controls when not touched
        scheduleControlsAutoHide()
    }

    /**
     * Builds the sliding song-search panel on the main screen: an adapter per list type, paging
     * state, letter buttons, a category popup, a rescan button and a text watcher. All mutable
     * state sits in kotlin.jvm.internal.Ref holders, so the closures, listeners and helper methods
     * passed these objects read and write the same values.
     */
    private fun setupMainInlineSearch() {
        // A vertical list; InlineSearchScrollListener reads it to decide when to load more.
        binding.rvMainInlineSuggestions.layoutManager = LinearLayoutManager(this)
        // NO_EXTRACT_UI stops the full-screen text editor that the keyboard would otherwise open
        // in landscape, and ACTION_SEARCH puts a search key on the keyboard.
        binding.etMainInlineSearch.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH

        // Sliding side panel helpers
        val hiddenTranslationX = -380f * resources.displayMetrics.density

        // The category key is "all" until the popup changes it. Its values are the first halves of
        // the menuItems pairs below.
        val currentCategory = Ref.ObjectRef<String>().apply { element = "all" }
        // Null means no artist folder is chosen. Every category switch clears it.
        val activeArtistFilter = Ref.ObjectRef<String?>()
        val activeGenreFilter = Ref.ObjectRef<String?>()
        // Null means no letter filter (ALL), '#' selects titles that don't start with a letter,
        // and 'A'..'Z' select one letter.
        val currentLetter = Ref.ObjectRef<Char?>()

        // Created empty because the adapter callbacks built below need to call it, while the
        // lambda itself is only assigned after those adapters exist.
        val closeSlidingSidePanel: Ref.ObjectRef<() -> Unit> = Ref.ObjectRef()

        // A Ref is needed because the download callback inside the adapter refers to the adapter
        // itself, which a plain val could not do during its own construction.
        val inlineSongAdapter: Ref.ObjectRef<SongAdapter> = Ref.ObjectRef()
        // The positional callbacks are, in order: reserve, play, toggle favourite, is-downloaded
        // check and download.
        inlineSongAdapter.element = SongAdapter(
            emptyList(),
            { song ->
                // Reserve song action
                SongQueueManager.reserve(song)
                // 880 Hz for 50 ms is the shared reserve beep, also used by the songbook dialog.
                sfx.playBeep(880, 50)
                Toast.makeText(this, "Nai-reserve: #${song.codeFormatted} ${song.title}", Toast.LENGTH_SHORT).show()
            },
            { song ->
                // On play song action
                playSong(song)
                // Playing a song closes the panel. The safe call covers the short window before
                // the close lambda is assigned.
                closeSlidingSidePanel.element?.invoke()
            },
            { song ->
                lifecycleScope.launch {
                    // toggleFavoriteAndToast is suspending, so it runs in its own coroutine.
                    toggleFavoriteAndToast(song)
                }
            },
            { song ->
                // isSongDownloaded
                isSongDownloaded(song)
            },
            { song ->
                // On download action
                downloadSongOffline(song) {
                    // notifyDataSetChanged rebinds every row so the downloaded icon reflects the
                    // new file. The callback's success flag is ignored, so rows refresh after
                    // failures too.
                    inlineSongAdapter.element!!.notifyDataSetChanged()
                }
            }
        )

        // History rows store a song code rather than a Song. Both callbacks resolve the code in a
        // coroutine before acting.
        val inlineHistoryAdapter = HistoryAdapter(
            emptyList(),
            { hItem ->
                lifecycleScope.launch {
                    // reserveHistoryItem is suspending, so a coroutine is launched per tap.
                    reserveHistoryItem(hItem)
                }
            },
            { hItem ->
                lifecycleScope.launch {
                    // The close Ref is passed so the history helper can close the panel after
                    // starting playback, as the song adapter's play callback does.
                    playInlineHistoryItem(hItem, closeSlidingSidePanel)
                }
            }
        )

        // The song adapter is the default. loadInlineSongs swaps in the history adapter only for
        // the "history" category.
        binding.rvMainInlineSuggestions.adapter = inlineSongAdapter.element!!

        // Pagination state for inline suggestions search panel
        val currentInlineOffset = Ref.IntRef()
        // Each page asks for 100 rows. A page shorter than this is how paging learns there is
        // nothing more to load.
        val inlinePageSize = 100
        // True while a page request is in flight. loadInlineSongs refuses non-reset loads while it
        // is set.
        val isInlineLoading = Ref.BooleanRef()
        // Starts true so the first scroll can load a second page. A reset also sets it back to
        // true.
        val hasMoreInline = Ref.BooleanRef().apply { element = true }

        // Filled in now that the adapters exist; the panel slides back out to the same offscreen X
        // it opens from.
        closeSlidingSidePanel.element = {
            closePanelImpl(hiddenTranslationX)
        }

        // The listener gets the same Ref objects as the rest of this method, so paging flags it
        // reads or changes stay in step with resets from letters, categories and typing.
        binding.rvMainInlineSuggestions.addOnScrollListener(
            InlineSearchScrollListener(isInlineLoading, hasMoreInline, this, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter)
        )

        // Helper to load inline suggestions filtered
        fun loadInlineSongs(reset: Boolean = true) = loadInlineSongs(currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter, reset)

        // Setup alphabetical quick filter
        val alphabet = listOf("ALL", "#") + ('A'..'Z').map { it.toString() }
        // Removing old children first means a second call does not duplicate the 28 letter
        // buttons.
        binding.layoutMainLetterFilters.removeAllViews()
        // Points at the highlighted letter button so selectLetter can restore the old one's style
        // before highlighting the new one.
        val selectedLetterBtn = Ref.ObjectRef<android.widget.TextView?>()

        // One button per entry: "ALL", "#", then "A" to "Z", 28 in total.
        for (letter in alphabet) {
            // Built in code, so padding and margins below are raw pixels, not dp.
            val btn = android.widget.TextView(this).apply {
                text = letter
                textSize = 11.5f
                setTextColor(android.graphics.Color.parseColor("#94A3B8"))
                setPadding(20, 8, 20, 8)
                gravity = android.view.Gravity.CENTER
                // ALL starts with the gold selected badge; every other letter starts with the
                // glass style.
                val bgRes = if (letter == "ALL") R.drawable.bg_badge_gold else R.drawable.bg_hud_glass
                setBackgroundResource(bgRes)
                // The ALL button is recorded as selected so the first letter click has a previous
                // button to un-highlight.
                if (letter == "ALL") {
                    setTextColor(android.graphics.Color.BLACK)
                    selectedLetterBtn.element = this
                }
                // All state Refs are forwarded, so selectLetter can restyle the buttons and reload
                // the list from offset 0.
                setOnClickListener { it ->
                    selectLetter(selectedLetterBtn, this, currentLetter, letter, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter)
                }
            }
            // WRAP_CONTENT in both directions lets the horizontal filter row size each chip to its
            // label.
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 8 raw pixels between chips; unlike the panel offset, this is not scaled by
                // density.
                marginEnd = 8
            }
            // Buttons are added in alphabet order, so the row reads ALL, #, A…Z.
            binding.layoutMainLetterFilters.addView(btn, params)
        }

        // Setup advanced dropdown filter menu
        binding.btnMainFilterDropdown.setOnClickListener { it ->
            val popup = androidx.appcompat.widget.PopupMenu(this, it)
            // Each pair is (category key, menu label). A menu item's id is its index in this list,
            // which is how the click handler maps the item back to a key.
            val menuItems = listOf(
                "all" to "📖 Lahat (All Songs)",
                "favorites" to "❤️ Favorites (Paborito)",
                "history" to "📜 History (Nakalipas na Kinanta)",
                "karaoke" to "🎤 Karaoke MIDI",
                "mtv" to "🎬 MTV Video Karaoke",
                "ktv" to "🎤 KTV Video Karaoke",
                "artists" to "🎙️ Artists / Singers Folder",
                "genres" to "🎸 Genres & Categories",
                "livetv" to "📺 Live TV Channels",
                "cinema" to "🎬 Cinema Movies & Series"
            )
            // The index is used as both item id and display order, so the menu shows the list in
            // order and itemId indexes menuItems directly.
            menuItems.forEachIndexed { index, pair ->
                popup.menu.add(0, index, index, pair.second)
            }
            // Returning true from either path marks the click as handled.
            popup.setOnMenuItemClickListener { menuItem ->
                // Live TV and Cinema open their screens through onMenuItemSelected; the rest are song categories
                if (menuItems[menuItem.itemId].first in setOf("livetv", "cinema")) return@setOnMenuItemClickListener onMenuItemSelected(menuItems, activeArtistFilter, activeGenreFilter, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, currentLetter, menuItem)
                // Reached for every key except "livetv" and "cinema", which return earlier.
                val selected = menuItems[menuItem.itemId].first
                // Both folder filters are cleared, so switching from an artist folder to
                // "favorites" does not keep filtering by that artist.
                activeArtistFilter.element = null
                activeGenreFilter.element = null
                // Set before the label and load below, because both read the category from this
                // Ref.
                currentCategory.element = selected
                // Updated before loading, so the button shows the new category while its rows are
                // still being fetched.
                setupMainInlineSearchUpdateFilterDropdownLabel(currentCategory, activeArtistFilter, activeGenreFilter)
                // A reset load starts again at offset 0 and replaces the list rather than
                // appending.
                loadInlineSongs(reset = true)
                true
            }
            // The popup is anchored to the dropdown button that was clicked.
            popup.show()
        }

        // Rescan button inside inline panel
        binding.btnMainRescanSongs.setOnClickListener {
            // Shown at once; the sync itself runs on the IO dispatcher.
            Toast.makeText(this, "🔄 Isina-scan ang mga bagong kanta...", Toast.LENGTH_SHORT).show()
            // The completion lambda reloads the panel so songs found by the sync appear.
            checkAndSyncSongsInBackground {
                loadInlineSongs(reset = true)
                // The second toast is shown only after the reload has been requested.
                Toast.makeText(this, "✅ Naisapanahon na ang listahan ng kanta!", Toast.LENGTH_SHORT).show()
            }
        }

        // The same button opens and closes the panel, depending on whether it is visible.
        binding.btnControlSongbook.setOnClickListener {
            // Visibility is the open/closed state: openSlidingSidePanel sets VISIBLE at once, and
            // closePanelImpl sets GONE only when its animation ends.
            if (binding.layoutMainScreenInlineSearch.visibility == View.VISIBLE) {
                // The element is called without a null check; it was assigned above, before this
                // click listener can fire.
                closeSlidingSidePanel.element()
            } else {
                // Opening passes every Ref so the panel reloads the current category, letter and
                // query from offset 0.
                openSlidingSidePanel(hiddenTranslationX, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter)
            }
        }

        // The watcher gets the same Refs as the scroll listener and letter buttons, so typing
        // resets the same shared paging state.
        binding.etMainInlineSearch.addTextChangedListener(
            InlineSearchTextWatcher(this, currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter)
        )

        // Clearing the field goes through the text watcher like any other edit.
        binding.btnMainInlineClear.setOnClickListener {
            // An empty string removes the query; the current category and letter filters stay as
            // they are.
            binding.etMainInlineSearch.setText("")
        }

        // The close button uses the same slide-out as choosing a song to play.
        binding.btnMainInlineClose.setOnClickListener {
            // The safe call matches the other callers of this Ref.
            closeSlidingSidePanel.element?.invoke()
        }
    }

    /**
     * Sets the dropdown label for the current category. For artists and genres a chosen folder
     * name replaces the generic word, for example "🎙️ Artists ▾" becomes "🎙️ <artist name> ▾".
     */
    private fun setupMainInlineSearchUpdateFilterDropdownLabel(currentCategory: Ref.ObjectRef<String>, activeArtistFilter: Ref.ObjectRef<String?>, activeGenreFilter: Ref.ObjectRef<String?>) {
        // Unknown keys, and "all", fall to the else label. "livetv" and "cinema" never reach here
        // because they open other screens instead of changing the category.
        binding.btnMainFilterDropdown.text = when (currentCategory.element) {
            "artists" -> {
                // A null artist filter means the folder list itself is showing, so the label stays
                // generic.
                val name = activeArtistFilter.element
                if (name != null) "🎙️ $name ▾" else "🎙️ Artists ▾"
            }
            "genres" -> {
                // The genre label follows the same rule as the artist label.
                val name = activeGenreFilter.element
                if (name != null) "🎸 $name ▾" else "🎸 Genres ▾"
            }
            "favorites" -> "❤️ Favorites ▾"
            "history" -> "📜 History ▾"
            "karaoke" -> "🎤 Karaoke ▾"
            "mtv" -> "🎬 MTV ▾"
            "ktv" -> "🎤 KTV ▾"
            else -> "📖 Lahat ▾"
        }
    }

    /**
     * Loads the inline panel's list for the current state. History always loads whole through
     * loadInlineHistory. Every other category loads one page: a reset call starts over at offset
     * 0, and a non-reset call (from scrolling) appends only when no load is running and more pages
     * exist.
     */
    fun loadInlineSongs(
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentLetter: Ref.ObjectRef<Char?>,
        reset: Boolean
    ) {
        // The trimmed text is read once here and handed to the page loader, so edits made while a
        // page loads do not change that page's query.
        val query = binding.etMainInlineSearch.text.toString().trim()
        // History does not use the offset or has-more paging state.
        if (currentCategory.element == "history") {
            // The history adapter replaces the song adapter in the same RecyclerView; the song
            // adapter is put back on the next non-history load.
            binding.rvMainInlineSuggestions.adapter = inlineHistoryAdapter
            binding.tvMainInlineTitle.text = "📜 SINGING HISTORY"
            // Any running song or history load is cancelled before the new history load starts.
            mainInlineSearchJob?.cancel()
            // The new job is stored so the next call can cancel it in turn.
            mainInlineSearchJob = lifecycleScope.launch {
                // A suspending call; the line below runs only after it returns.
                loadInlineHistory(inlineHistoryAdapter, isInlineLoading)
                // Cleared after the history load, so a later switch back to songs is not blocked
                // by a stale loading flag.
                isInlineLoading.element = false
            }
            // The paging Refs are left untouched; the next song-category call resets them through
            // reset.
            return
        }
        
        // Puts the song adapter back in case history was showing. The element is assigned in
        // setupMainInlineSearch before any caller can reach this.
        binding.rvMainInlineSuggestions.adapter = inlineSongAdapter.element
            ?: throw UninitializedPropertyAccessException("lateinit property inlineSongAdapter has not been initialized")
        // The title is set before the page arrives, so it changes at once when leaving history.
        binding.tvMainInlineTitle.text = "📖 DIGITAL SONG BOOK"
        // A reset clears offset, has-more and loading together, so a stuck loading flag from a
        // cancelled job cannot block a fresh search.
        if (reset) {
            currentInlineOffset.element = 0
            hasMoreInline.element = true
            isInlineLoading.element = false
        }
        // Scroll-triggered calls stop here while a page is loading or after a short page set
        // hasMore false. For example, a second scroll event during a fetch returns without
        // starting another.
        if (!reset && (isInlineLoading.element || !hasMoreInline.element)) return
        // Set before launching so a scroll event arriving before the coroutine runs is turned away
        // by the check above.
        isInlineLoading.element = true
        
        // A reset load cancels the earlier page request, so results for an old query or letter do
        // not keep loading alongside the new one.
        mainInlineSearchJob?.cancel()
        // The job reference is replaced so the next load can cancel this one.
        mainInlineSearchJob = lifecycleScope.launch {
            // loadInlineSongsPage receives the same Refs, so whatever it writes to the offset,
            // has-more and loading flags is what the next call and the scroll listener read.
            loadInlineSongsPage(reset, currentCategory, inlinePageSize, currentInlineOffset, activeArtistFilter, activeGenreFilter, query, currentLetter, inlineSongAdapter, hasMoreInline, isInlineLoading)
        }
    }

    /**
     * Slides the panel in from offscreenX over 320 ms, focuses the search box and reloads the list
     * from offset 0. A second call while the panel is visible does nothing.
     */
    private fun openSlidingSidePanel(
        offscreenX: Float,
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentLetter: Ref.ObjectRef<Char?>
    ) {
        // Visibility is the guard, so repeated taps cannot restart the animation or reload the
        // list.
        if (binding.layoutMainScreenInlineSearch.visibility == View.VISIBLE) return
        binding.layoutMainScreenInlineSearch.visibility = View.VISIBLE
        // offscreenX is negative: with density 2.0 it is -760 px, which parks the panel off the
        // left edge before it slides to 0.
        binding.layoutMainScreenInlineSearch.translationX = offscreenX
        // The panel fades in while sliding, starting fully transparent.
        binding.layoutMainScreenInlineSearch.alpha = 0f
        // DecelerateInterpolator makes the panel slow down as it reaches its resting position.
        binding.layoutMainScreenInlineSearch.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(320)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // Focus goes to the search field so a keyboard or remote can type at once.
        binding.etMainInlineSearch.requestFocus()
        // reset=true, so reopening always shows the first page of the current category, letter and
        // query.
        loadInlineSongs(
            currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset,
            hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter,
            currentLetter, true
        )
    }

    /**
     * Slides the panel out to offscreenX over 280 ms and only then sets it GONE. Does nothing when
     * the panel is already not VISIBLE.
     */
    private fun closePanelImpl(offscreenX: Float) {
        // Without this guard a second close would animate an already hidden panel.
        if (binding.layoutMainScreenInlineSearch.visibility != View.VISIBLE) return
        // AccelerateInterpolator starts slowly and speeds up, the mirror of the opening curve.
        binding.layoutMainScreenInlineSearch.animate()
            .translationX(offscreenX)
            .alpha(0f)
            .setDuration(280)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // GONE is set in the end action, so the panel keeps counting as open, and
                // openSlidingSidePanel keeps returning early, until the slide-out finishes.
                binding.layoutMainScreenInlineSearch.visibility = View.GONE
            }
            .start()
    }

    /**
     * Moves the gold highlight from the previous letter button to the tapped one, clears the
     * query, maps the label to a letter filter and reloads from offset 0.
     */
    private fun selectLetter(
        selectedLetterBtn: Ref.ObjectRef<TextView?>,
        letterBtn: TextView,
        currentLetter: Ref.ObjectRef<Char?>,
        letter: String,
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>
    ) {
        // The previous button, if any, goes back to the glass style and grey text.
        selectedLetterBtn.element?.setBackgroundResource(R.drawable.bg_hud_glass)
        selectedLetterBtn.element?.setTextColor(Color.parseColor("#94A3B8"))
        // The new button gets the same gold badge and black text that ALL starts with.
        letterBtn.setBackgroundResource(R.drawable.bg_badge_gold)
        letterBtn.setTextColor(Color.BLACK)
        // Stored so the next tap knows which button to un-highlight.
        selectedLetterBtn.element = letterBtn
        // A letter filter replaces any typed query, so the box is emptied before loading.
        binding.etMainInlineSearch.setText("")
        
        // "ALL" clears the filter (null), "#" gives '#', and any other label gives its first
        // character, for example "K" gives 'K'.
        currentLetter.element = if (letter == "ALL") {
            null
        } else if (letter == "#") {
            '#'
        } else {
            // The labels are single characters apart from "ALL", so [0] is the letter itself.
            letter[0]
        }
        
        // reset=true, so the letter's results start from the top.
        loadInlineSongs(
            currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline,
            isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter, true
        )
    }

    /**
     * Handles the popup entries that are not plain categories. "livetv" opens the Live TV dialog,
     * "cinema" starts CinemaActivity, and any other key does the same filter reset and reload as
     * the popup's own path. Always returns true.
     */
    private fun onMenuItemSelected(
        menuItems: List<Pair<String, String>>,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        currentLetter: Ref.ObjectRef<Char?>,
        menuItem: MenuItem
    ): Boolean {
        // The item id is the menuItems index, as set when the menu was built.
        val selectedKey = menuItems[menuItem.itemId].first
        // Live TV opens as a dialog on this screen; the inline panel's state is left as it was.
        if (selectedKey == "livetv") {
            // The Live TV dialog goes through registerDialog like the other dialogs.
            showLiveTvDialog()
        } else if (selectedKey == "cinema") {
            // A plain intent with no extras; CinemaActivity starts on its own screen.
            val cinemaIntent = Intent(this, CinemaActivity::class.java)
            startActivity(cinemaIntent)
        } else {
            activeArtistFilter.element = null
            activeGenreFilter.element = null
            currentCategory.element = selectedKey
            setupMainInlineSearchUpdateFilterDropdownLabel(currentCategory, activeArtistFilter, activeGenreFilter)
            loadInlineSongs(
                currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset,
                hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter,
                currentLetter, true
            )
        }
        // true tells PopupMenu the click was handled.
        return true
    }

    /**
     * Slides the top HUD and bottom bar back in over 250 ms if they were hidden. In every case it
     * restarts the 4-second auto-hide timer.
     */
    private fun showControls() {
        // Already-visible controls skip the animation, so calling this on every touch costs
        // little.
        if (!isControlsVisible) {
            isControlsVisible = true
            binding.layoutTopHud.visibility = View.VISIBLE
            // Both panels animate back to translationY 0 and full alpha, the positions
            // hideControls moved them from.
            binding.layoutTopHud.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(250)
                .start()
            binding.layoutBottomControls.visibility = View.VISIBLE
            binding.layoutBottomControls.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(250)
                .start()
            // Only the queue strip's position is animated; its visibility belongs to
            // updateReservedQueueUi.
            binding.layoutReservedQueue.animate()
                .translationY(0f)
                .setDuration(250)
                .start()
        }
        // Called outside the if, so each call pushes the hide back by a full AUTO_HIDE_DELAY_MS.
        scheduleControlsAutoHide()
    }

    /**
     * Slides the top HUD up and the bottom bar down out of view over 300 ms, then sets them GONE.
     * It does nothing while any registered dialog is open.
     */
    private fun hideControls() {
        // Dialogs keep the controls on screen, so the auto-hide runnable is harmless if it fires
        // while one is open.
        if (!isControlsVisible || activeDialogCount > 0) return
        // Cleared before the animations start, so a showControls during them sets it back to true
        // and the end actions leave the views visible.
        isControlsVisible = false
        // Before the first layout pass height is 0, so 150 px is used. A measured 120 px HUD moves
        // to -150 px, its height plus 30.
        val topH = if (binding.layoutTopHud.height > 0) binding.layoutTopHud.height.toFloat() else 150f
        // The extra 30 px moves each panel past its own height so no edge stays on screen.
        binding.layoutTopHud.animate()
            .alpha(0f)
            .translationY(-(topH + 30f))
            .setDuration(300)
            .withEndAction {
                // If showControls ran during the animation this check fails, and the HUD stays
                // VISIBLE.
                if (!isControlsVisible) {
                    binding.layoutTopHud.visibility = View.GONE
                }
            }
            .start()
        // The bottom bar uses the same 150 px fallback and moves down instead of up.
        val bottomH = if (binding.layoutBottomControls.height > 0) binding.layoutBottomControls.height.toFloat() else 150f
        binding.layoutBottomControls.animate()
            .alpha(0f)
            .translationY(bottomH + 30f)
            .setDuration(300)
            .withEndAction {
                // The same race check as the top HUD.
                if (!isControlsVisible) {
                    binding.layoutBottomControls.visibility = View.GONE
                }
            }
            .start()
        // The reserved-queue strip is not hidden with the controls; while the queue has songs it
        // is kept at its resting position.
        if (SongQueueManager.queue.isNotEmpty()) {
            // Set directly, not animated, so the strip is pinned at once.
            binding.layoutReservedQueue.translationY = 0f
        }
    }

    /**
     * Restarts the auto-hide countdown. Removing first means at most one hide is ever pending.
     */
    private fun scheduleControlsAutoHide() {
        // Without this removal each touch would stack another delayed hide.
        autoHideHandler.removeCallbacks(autoHideRunnable)
        // While a dialog is open nothing is posted; registerDialog's dismiss listener reschedules
        // once the count drops to 0.
        if (activeDialogCount == 0) {
            // Runs autoHideRunnable 4000 ms from now on the main looper.
            autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS)
        }
    }

    /**
     * Removes any pending hide without scheduling a new one; registerDialog uses it when a dialog
     * opens.
     */
    private fun cancelControlsAutoHide() {
        autoHideHandler.removeCallbacks(autoHideRunnable)
    }

    /**
     * Every dialog on this screen passes through here before show(). It raises the open-dialog
     * count, stops auto-hide, shows the controls, can cap the window width, and sets the dismiss
     * listener that undoes all of this when the last dialog closes.
     */
    private fun registerDialog(dialog: Dialog, maxWidthDp: Int = 0) {
        // The count is what hideControls, scheduleControlsAutoHide and dispatchKeyEvent check, so
        // it has to rise before the dialog can receive input.
        activeDialogCount++
        cancelControlsAutoHide()
        // The HUD is shown together with every dialog; hideControls refuses to hide it until the
        // count is back to 0.
        showControls()
        
        // 0, the default, leaves the dialog's own size untouched, as the keypad and queue dialogs
        // need.
        if (maxWidthDp > 0) {
            dialog.window?.let { window ->
                val metrics = resources.displayMetrics
                // The cap is given in dp and converted with the screen density; 560 dp at density
                // 2.0 is 1120 px.
                val maxWidthPx = (maxWidthDp * metrics.density).toInt()
                val screenWidthPx = metrics.widthPixels
                // 94% of the screen width, capped: on a 1920 px screen 94% is 1804 px, so a 1120
                // px cap wins; on a 1000 px screen the result is 940 px.
                val targetWidth = (screenWidthPx * 0.94).toInt().coerceAtMost(maxWidthPx)
                // Only the width is fixed; the height wraps the content. Any earlier setLayout on
                // the dialog is replaced by this one.
                window.setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        
        // A Dialog holds a single dismiss listener, so this one replaces any set on the same
        // dialog before this call.
        dialog.setOnDismissListener {
            // coerceAtLeast(0) keeps the count from going negative.
            activeDialogCount = (activeDialogCount - 1).coerceAtLeast(0)
            // Full-screen and auto-hide are restored only when the last dialog closes, not while
            // another is still on top.
            if (activeDialogCount == 0) {
                // Dialogs can bring back the system bars, so they are hidden again here.
                setFullScreen()
                scheduleControlsAutoHide()
            }
        }
    }

  /**
   * Sees every touch before any view does. While the controls are hidden, the first ACTION_DOWN
   * only reveals them and is consumed, so that tap does not reach the buttons under it. While they
   * are visible, each ACTION_DOWN restarts the auto-hide timer and the event goes on normally.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is checked; move and up events go straight to the default dispatch.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // Dialogs have their own windows, so touches inside them never reach this method.
            if (!isControlsVisible) {
                showControls()
                // Consuming the down event also keeps its later move and up events from going
                // anywhere else in this window.
                return true
            } else {
                // Touching while the controls are visible pushes the hide back by another 4
                // seconds.
                scheduleControlsAutoHide()
            }
        }
        // Every event that is not consumed above takes the normal view dispatch.
        return super.dispatchTouchEvent(ev)
    }

    // -------------------------------------------------------------------------
    //  OSD touch controls
    // -------------------------------------------------------------------------

    /** Tapping any part of the OSD opens the on-screen keypad. */
    private fun setupOsdControls() {
        // The prompt, the digits and their container all open the keypad, so any tap on the digit
        // area works.
        binding.tvOsdPrompt.setOnClickListener { showKeypadDialog() }
        binding.tvOsdDigits.setOnClickListener { showKeypadDialog() }
        binding.layoutOsdRemoteDigits.setOnClickListener { showKeypadDialog() }
        // Draws the initial "000000" placeholder, since osdCode starts empty.
        updateOsdDisplay()
    }

    // -------------------------------------------------------------------------
    //  Remote Control Server
    // -------------------------------------------------------------------------

    private fun setupRemoteServer() {
        // One handler object serves both the local Wi-Fi server and the cloud room, so remote
        // actions behave the same whichever route they come from.
        val handler = MainActivityRemoteActionHandler(this)
        // Created with this context and the shared handler. start() below begins serving requests.
        remoteServer = KaraokeRemoteServer(this, handler)
        // The safe call matches the nullable field, although it was just assigned.
        remoteServer?.start()

        // Start Cloud PIN Bridge Room
        val cloudMgr = CloudRoomManager(this, handler)

        // Show existing PIN if already registered
        val existingPin = cloudMgr.roomPin
        // A PIN kept from an earlier session shows in the HUD before the cloud room reconnects.
        if (existingPin.isNotEmpty()) {
            binding.btnHudRemoteInfo.text = "\uD83D\uDCF1 REMOTE #${existingPin}"
        }

        // Listen for PIN changes to update HUD button live
        cloudMgr.onPinChangedListener = { newPin ->
            binding.btnHudRemoteInfo.text = "\uD83D\uDCF1 REMOTE #${newPin}"
        }

        // The PIN listener is set first, so a PIN issued during start() reaches the HUD button.
        cloudMgr.start()
        // Stored only after start(), so showRemoteConnectionDialog sees either null or a started
        // manager.
        cloudRoomManager = cloudMgr
    }

    // -------------------------------------------------------------------------
    //  Digit input OSD
    // -------------------------------------------------------------------------

    /** Update the player-screen digit display and matched-song preview line. */
    fun updateOsdDisplay() {
        // An empty code shows the yellow "000000" placeholder, hides the preview and forgets any
        // match. A non-empty code shows cyan padded digits and starts an asynchronous lookup of
        // the song.
        if (osdCode.isEmpty()) {
            // Six zeros show the capacity of the code even before anything is typed.
            binding.tvOsdDigits.text         = "000000"
            binding.tvOsdDigits.setTextColor(Color.parseColor("#FFE600"))
            binding.tvOsdSongPreview.visibility = android.view.View.GONE
            // Clearing the match means play and reserve do nothing until a new code is typed.
            osdMatchedSong = null
        } else {
            // Padding is on the right and only for display: a typed "12" shows as "120000", while
            // the lookup below still uses 12.
            binding.tvOsdDigits.text = osdCode.padEnd(6, '0')
            binding.tvOsdDigits.setTextColor(Color.parseColor("#00E5FF"))
            // Only digits are ever appended, and at most six, so this is null only in odd cases;
            // then no lookup runs.
            val code = osdCode.toIntOrNull() ?: return
            // The typed string is captured now, because osdCode can change while the lookup
            // coroutine runs.
            val current = osdCode
            // The suspending overload gets both the number and the string it came from.
            lifecycleScope.launch { updateOsdDisplay(code, current) }
        }
    }

    /**
     * Returns true if a song is currently playing (either Karaoke or MTV).
     * This is used to determine if the OSD digits should overlay the top-right corner
     * or be displayed centered in the center of the screen.
     */
    fun isAnySongPlaying(): Boolean {
        // The lyric view flag is set by playSong and onSongStarted and cleared by score, idle,
        // cinema and Live TV paths. It stays true while a karaoke song is paused, so a paused song
        // still counts as playing here.
        if (binding.karaokeLyricView.isSongPlaying) return true
        // Covers the moments when the player is playing but the lyric flag has not been set yet.
        if (player.isPlaying()) return true
        // A video counts only when it is an MTV/KTV song and actually playing. Default
        // backgrounds, and a paused MTV video, do not.
        if (bgManager.isMtv() && bgManager.isPlaying()) return true
        return false
    }

    /** Show the standalone digit overlay remote row. */
    fun showOsd() {
        // Chooses between two layouts before showing the digit row. While something plays, the
        // digits sit small in the top-right corner with no prompt. Otherwise they sit large in the
        // center under a "Select a Song" prompt. The 6-second hide timer is restarted either way.
        val isPlaying = isAnySongPlaying()
        // The cast assumes the digit row's parent is a RelativeLayout; its rules are changed in
        // place.
        val params = binding.layoutOsdRemoteDigits.layoutParams as RelativeLayout.LayoutParams
        // isAnySongPlaying decides the mode, so a paused karaoke song still gets the corner
        // layout.
        if (isPlaying) {
            // ── PLAYING MODE: Discreet Top-Right Overlay ──
            params.removeRule(RelativeLayout.CENTER_IN_PARENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
            // 58 dp from the top and 18 dp from the end; at density 2.0 that is 116 px and 36 px.
            params.topMargin = (58 * resources.displayMetrics.density).toInt()
            params.marginEnd = (18 * resources.displayMetrics.density).toInt()
            // The params are assigned back so the view lays itself out again with the changed
            // rules.
            binding.layoutOsdRemoteDigits.layoutParams = params

            // Prompt is hidden while playing
            binding.tvOsdPrompt.visibility = android.view.View.GONE
            // 34sp for the corner layout, against 82sp when idle.
            binding.tvOsdDigits.textSize = 34f // Compact size
        } else {
            // ── IDLE MODE: Centered Search Entry Screen ──
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.removeRule(RelativeLayout.ALIGN_PARENT_END)
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // The top and end rules are removed first so they cannot combine with
            // CENTER_IN_PARENT.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            params.topMargin = 0
            params.marginEnd = 0
            // The margins are reset to 0, otherwise the corner offsets would push the centered row
            // off center.
            binding.layoutOsdRemoteDigits.layoutParams = params

            binding.tvOsdPrompt.text = "Select a Song"
            binding.tvOsdPrompt.setTextColor(Color.WHITE)
            binding.tvOsdPrompt.visibility = android.view.View.VISIBLE
            binding.tvOsdPrompt.textSize = 40f
            // The idle digits are large because they are the main content of the screen.
            binding.tvOsdDigits.textSize = 82f // Large display
        }
        // Visibility is set after the layout rules, so the row appears already in its final
        // position.
        binding.layoutOsdRemoteDigits.visibility = android.view.View.VISIBLE
        // When idle, resetOsdTimeout only cancels, so the centered digits stay up.
        resetOsdTimeout()
    }

    /**
     * Hides the digit row at once and cancels any pending timed hide.
     */
    fun hideOsd() {
        binding.layoutOsdRemoteDigits.visibility = android.view.View.GONE
        // Cancelling keeps a stale timer from running after the row was hidden by hand.
        osdHideHandler.removeCallbacks(osdHideRunnable)
    }

    /**
     * Target of the OSD timer and of the clear and reserve paths: the digits hide only over
     * playback, so the idle screen keeps its centered prompt.
     */
    fun hideOsdIfPlaying() {
        // Uses the same playing test as showOsd.
        if (isAnySongPlaying()) {
            hideOsd()
        }
    }

    /**
     * Restarts the 6-second hide. Cancels only when idle, since the idle digits are meant to stay.
     */
    fun resetOsdTimeout() {
        // Removal first means each key press pushes the hide back instead of adding another timer.
        osdHideHandler.removeCallbacks(osdHideRunnable)
        // Checked at call time; if playback starts later, the next showOsd or key press schedules
        // the hide.
        if (isAnySongPlaying()) {
            // Posts osdHideRunnable 6000 ms out on the main looper.
            osdHideHandler.postDelayed(osdHideRunnable, OSD_TIMEOUT_MS)
        }
    }

    /**
     * Empties the code and the match, puts the prompt back to "Select a Song" (the score screen
     * changes it to "YOUR SCORE IS"), redraws the placeholder, and hides the digits if something
     * is playing.
     */
    fun clearOsd() {
        osdCode        = ""
        osdMatchedSong = null
        // The prompt text and color are reset here because showScoreOnScreen overwrites them.
        binding.tvOsdPrompt.text      = "Select a Song"
        binding.tvOsdPrompt.setTextColor(Color.WHITE)
        // With osdCode empty, this redraws "000000" and hides the preview.
        updateOsdDisplay()
        // Over playback the cleared row disappears; on the idle screen it stays showing the
        // placeholder.
        hideOsdIfPlaying()

    }

    /** Play the matched song. Clears digit state and hides the digit row. */
    private fun playOsdSong() {
        // Uses the song resolved by the last lookup if there is one. Otherwise it resolves the
        // typed code itself before playing. Does nothing when the code is empty.
        val song = osdMatchedSong
        // A match exists once updateOsdDisplay's lookup has found the code.
        if (song != null) {
            // clearOsd hides the row only during playback, so hideOsd follows to hide it on the
            // idle screen as well.
            clearOsd(); hideOsd()
            playSong(song)
        } else if (osdCode.isNotEmpty()) {
            // Code exists but hasn't been matched yet — look it up and play it
            val code = osdCode.toIntOrNull() ?: return
            // The suspending overload resolves the code itself, for when Enter or Play comes
            // before the preview lookup has finished.
            lifecycleScope.launch { playOsdSong(code) }
        }
    }

    /** Reserve the matched song. */
    private fun reserveOsdSong() {
        // Same two-way logic as playOsdSong, but the song is added to the reserve queue and
        // playback is not touched.
        val song = osdMatchedSong
        if (song != null) {
            // SongQueueManager calls onQueueChanged, which redraws the reserved badges.
            SongQueueManager.reserve(song)
            // 1000 Hz for 60 ms, different from the 880 Hz reserve beep used in the song lists.
            sfx.playBeep(1000, 60)
            Toast.makeText(this, "Nai-reserve: #${song.codeFormatted} ${song.title}",
                Toast.LENGTH_SHORT).show()
            // The digits hide only over playback, so on the idle screen the cleared placeholder
            // stays up for the next code.
            clearOsd(); hideOsdIfPlaying()

        } else if (osdCode.isNotEmpty()) {
            // A non-numeric code cannot happen from the digit paths; it just ends here.
            val code = osdCode.toIntOrNull() ?: return
            // The suspending overload looks the code up and reserves it.
            lifecycleScope.launch { reserveOsdSong(code) }
        }
    }

    /** First-reserve the matched song. */
    private fun firstReserveOsdSong() {
        // Same structure as reserveOsdSong but calls SongQueueManager.firstReserve. It uses its
        // own 1200 Hz, 80 ms beep and a "1st Reserve" toast.
        val song = osdMatchedSong
        if (song != null) {
            // Goes through SongQueueManager like reserve, so the queue listener redraws the
            // badges.
            SongQueueManager.firstReserve(song)
            // A higher and longer beep than a normal reserve, so the two can be told apart by ear.
            sfx.playBeep(1200, 80)
            Toast.makeText(this, "1st Reserve: #${song.codeFormatted} ${song.title}",
                Toast.LENGTH_SHORT).show()
            // Clears exactly as reserveOsdSong does.
            clearOsd(); hideOsdIfPlaying()

        } else if (osdCode.isNotEmpty()) {
            // Unmatched codes follow the same lookup path as the other two actions.
            val code = osdCode.toIntOrNull() ?: return
            // Handed to the suspending firstReserveOsdSong overload.
            lifecycleScope.launch { firstReserveOsdSong(code) }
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
        // Splits on whitespace runs and keeps tokens of three or more characters that are not
        // stop-words. Example: "The Way You Look (Remix)" loses "(Remix)" and becomes "the way you
        // look", giving ["way", "look"]. Empty pieces from leading spaces are dropped by the
        // length test, and an all-short title gives an empty list.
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
        // Only key-down events are routed; key-up always goes to default handling.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // While any dialog is open, every key goes to the default path and so to the dialog.
            // Typing digits into a dialog then never touches osdCode.
            if (activeDialogCount > 0) {
                return super.dispatchKeyEvent(event)
            }

            // Each block below either consumes the key and returns true, or falls through to the
            // next test and finally to the default dispatch.
            val keyCode = event.keyCode
            // Digits 0-9
            if (keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9 ||
                keyCode in android.view.KeyEvent.KEYCODE_NUMPAD_0..android.view.KeyEvent.KEYCODE_NUMPAD_9) {
                
                // The top-row and numpad digit codes are two separate ranges, so the offset is
                // taken from whichever range matched: KEYCODE_7 - KEYCODE_0 gives 7.
                val digit = if (keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9) {
                    // KEYCODE_0 to KEYCODE_9 are consecutive codes, so subtraction gives the
                    // digit.
                    keyCode - android.view.KeyEvent.KEYCODE_0
                } else {
                    // NUMPAD_0 to NUMPAD_9 are consecutive as well.
                    keyCode - android.view.KeyEvent.KEYCODE_NUMPAD_0
                }
                
                // A seventh digit is dropped, though the key is still consumed below.
                if (osdCode.length < 6) {
                    // Digits are appended on the right, so typing 1, 2, 3 gives "123".
                    osdCode += digit.toString()
                    // Speaks the digit. The toIntOrNull round trip always succeeds for 0 to 9.
                    digit.toString().toIntOrNull()?.let { sfx.playDigitVoice(it) }
                    // Moves the digit row to the mode that matches playback before redrawing the
                    // digits.
                    showOsd()
                    updateOsdDisplay()
                    resetOsdTimeout()
                }
                // Digit keys are always consumed, so they never reach focused views.
                return true
            }
            
            // OK / ENTER / DPAD_CENTER -> Play
            if (keyCode == android.view.KeyEvent.KEYCODE_ENTER || 
                keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER || 
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
                // With no code typed, Enter and DPAD_CENTER fall through, so a remote's OK button
                // can still click the focused view.
                if (osdCode.isNotEmpty()) {
                    // Consumed only when there was a code to act on.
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
                // An empty code lets these keys fall through like Enter does.
                if (osdCode.isNotEmpty()) {
                    reserveOsdSong()
                    return true
                }
            }
            
            // CLEAR / DEL / BACKSPACE
            if (keyCode == android.view.KeyEvent.KEYCODE_DEL || 
                keyCode == android.view.KeyEvent.KEYCODE_FORWARD_DEL) {
                // Backspace falls through on an empty code, leaving text fields and default
                // handling alone.
                if (osdCode.isNotEmpty()) {
                    // Removes only the last digit: "1234" becomes "123".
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
                // These keys always open the QR dialog and are always consumed, even with a code
                // typed.
                showRemoteConnectionDialog()
                return true
            }
            
            // BACK / ESCAPE
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) {
                // Back first clears a typed code; a second Back is needed to go further.
                if (osdCode.isNotEmpty()) {
                    // Consumed, so clearing the digits does not also leave the activity.
                    clearOsd()
                    return true
                }
                // If a song/MTV is playing, hide the OSD overlay to show full video playback
                if (binding.layoutOsdRemoteDigits.visibility == android.view.View.VISIBLE) {
                    // During MIDI playback Back only hides the digit row. When idle, Back reaches
                    // super, whose default handling leaves the activity.
                    if (player.isPlaying()) {
                        hideOsd()
                        return true
                    }
                    // An MTV video counts only while actually playing, matching isAnySongPlaying.
                    if (bgManager.isMtv() && bgManager.isPlaying()) {
                        hideOsd()
                        return true
                    }
                }
            }
        }
        // Everything not consumed above, including all key-up events, keeps normal Android
        // behaviour.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Finds a local file for a song, or returns null so playSong downloads it. Video songs try
     * exact and code-based names first. Then every song tries, in order: a same-stem .kar with
     * lyrics, a .kar matching all title tokens, the filename itself with lyrics, another
     * .mid/.midi with lyrics, the filename without lyrics, a case-insensitive name match, and
     * finally any file containing all tokens.
     */
    private fun findSongFile(song: Song): File? {
        // Falls back to the same songs path that locateMediaFolders sets, for calls that come
        // before it.
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        // A missing folder means nothing local; the caller falls back to blob or download.
        if (!sDir.exists()) return null
        
        // A single folder, so the loop body runs once.
        val possibleFolders = listOf(sDir)
        // Each return below ends the search at the first candidate that qualifies.
        for (dir in possibleFolders) {
            // listFiles returns null on an I/O error; an empty array makes the scans below find
            // nothing instead of failing.
            val allFiles = dir.listFiles() ?: emptyArray()
            
            // Hanapin para sa MTV/KTV videos kung ang kanta ay MTV o KTV
            if (song.isMtv || song.isKtv) {
                // A zero-byte file, for example from a failed download, is passed over rather than
                // played.
                val f = File(dir, song.filename)
                if (f.exists() && f.length() > 0) return f
                
                // Subukan ang pangalang code + extension (e.g. 100001.mp4)
                val f2 = File(dir, "${song.code}.${song.ext}")
                // Tries the code with the song's own extension.
                if (f2.exists() && f2.length() > 0) return f2
                
                // Then the code with .mp4, for files saved under their number whatever the catalog
                // extension says.
                val f3 = File(dir, "${song.code}.mp4")
                if (f3.exists() && f3.length() > 0) return f3
                
                // Two specific codes also try one fixed file name each.
                if (song.code == 100001) {
                    // Like every other candidate, the fixed name must exist and be non-empty.
                    val f4 = File(dir, "91719.mp4")
                    if (f4.exists() && f4.length() > 0) return f4
                } else if (song.code == 100002) {
                    val f5 = File(dir, "91720.mp4")
                    if (f5.exists() && f5.length() > 0) return f5
                }
                
                // Maghanap sa tunay na file names na may code number sa loob
                val mtvByCode = allFiles.firstOrNull { 
                    // A substring match on the code's digits, so code 1234 also matches a name
                    // like "112345.mp4"; the first such file in listing order wins.
                    it.name.contains(song.code.toString()) || it.name.equals(song.filename, ignoreCase = true) 
                }
                // Returns the match as-is, without a length check.
                if (mtvByCode != null) return mtvByCode
            }
            
            // Mga structural checks para sa KAR / MIDI files
            val searchTokens = getSearchTokens(song.title)
            // Used to build the .kar name: filename "000123.mid" gives stem "000123".
            val nameWithoutExt = File(song.filename).nameWithoutExtension
            // The exact-stem .kar is preferred over the catalog filename, but only if it is
            // non-empty and has lyrics.
            val karFileExact = File(dir, "$nameWithoutExt.kar")
            // Lyric-less .kar files are skipped so a version with lyrics can still be found
            // further down.
            if (karFileExact.exists() && karFileExact.length() > 0L && hasLyricsInFile(karFileExact)) {
                return karFileExact
            }
            // Token searches are skipped when the title gave no tokens, since all() over an empty
            // list would match every file.
            if (searchTokens.isNotEmpty()) {
                // Every token must appear in the lowercased name: ["way", "look"] matches
                // "way_you_look.kar" but not "look.kar".
                val matchingKar = allFiles.firstOrNull { f ->
                    f.extension.equals("kar", ignoreCase = true) && 
                    searchTokens.all { token -> f.name.lowercase().contains(token) }
                }
                // Only the first matching .kar is tested for lyrics. If it has none, the search
                // moves on to the next step.
                if (matchingKar != null && hasLyricsInFile(matchingKar)) {
                    return matchingKar
                }
            }
            // The catalog filename itself, which may be .mid, .kar or another type.
            val f = File(dir, song.filename)
            // At this stage the file is accepted only if it has lyrics; a lyric-less copy is
            // accepted two steps later.
            if (f.exists() && f.length() > 0L && hasLyricsInFile(f)) {
                return f
            }
            // Looks for another MIDI copy of the same title that has lyrics before settling for a
            // lyric-less file.
            if (searchTokens.isNotEmpty()) {
                // Excludes the catalog file, which was already tested, and checks lyrics inside
                // the filter, so the first lyric-bearing match wins.
                val matchingMid = allFiles.firstOrNull { f2 ->
                    f2.name != song.filename && 
                    (f2.extension.equals("mid", ignoreCase = true) || f2.extension.equals("midi", ignoreCase = true)) &&
                    searchTokens.all { token -> f2.name.lowercase().contains(token) } && 
                    hasLyricsInFile(f2)
                }
                // Returned only when one with lyrics was found.
                if (matchingMid != null) {
                    return matchingMid
                }
            }
            // Lyric-less but non-empty: played as is, and onSongStarted labels it INSTRUMENTAL.
            if (f.exists() && f.length() > 0L) {
                return f
            }
            // Catches names that differ only in case from the catalog, with no size or lyrics
            // check.
            val found = allFiles.find { it.name.lowercase() == song.filename.lowercase() }
            if (found != null) return found
            // The last resort matches any extension that contains all title tokens.
            if (searchTokens.isNotEmpty()) {
                // The first file in listing order wins, which can be a video or audio file with
                // the same title words.
                val matchingAll = allFiles.find { f2 -> 
                    searchTokens.all { token -> f2.name.lowercase().contains(token) }
                }
                // Without a size check, a zero-byte file with matching words can be returned here.
                if (matchingAll != null) return matchingAll
            }
        }
        // null makes playSong download from the cloud unless the song is in an available blob.
        return null
    }

    /**
     * Starts a song from a local file, a blob or a download. Without a file and without a usable
     * blob it hands off to downloadAndPlaySong and returns. Otherwise it marks the song as
     * current, clears the digits, and takes either the audio route (player and lyrics) or the
     * video route (bgManager, lyrics hidden).
     */
    internal fun playSong(song: Song) {
        // Itago muna kung may naglalaro pang cloud webview para sa seamless switch
        if (binding.wvMainVideoEmbed.visibility == View.VISIBLE) {
            binding.wvMainVideoEmbed.visibility = View.GONE
            binding.wvMainVideoEmbed.loadUrl("about:blank")
        }

        // Searched before the blob check, so a local file is preferred even for songs that also
        // exist in the blob.
        val fileToPlay = findSongFile(song)
        
        // Tingnan kung may magagamit na Blob
        val isBlobAvailable = KaraokeBlobReader.isBlobAvailable(this)
        
        // Kung walang local file at hindi ito makukuha sa Blob,
        // i-download mula sa Cloud
        if (fileToPlay == null && (!song.isBlob || !isBlobAvailable)) {
            // The download path loads the song itself; nothing else here runs.
            downloadAndPlaySong(song)
            return
        }

        // Set only on the play paths, so showScoreOnScreen saves scores under the song that
        // actually played.
        currentPlayingSong = song
        
        // Set before playback starts, so isAnySongPlaying treats the song as active at once and
        // the digit row uses the corner layout.
        binding.karaokeLyricView.isSongPlaying = true
        
        // I-set ang song info sa lyric view
        binding.karaokeLyricView.setSongInfo(song.codeFormatted, song.cleanTitle, song.singer)
        // Any typed code is discarded once a song starts.
        clearOsd()
        hideOsd()
        
        // Everything that is neither MTV nor KTV (MIDI, KAR, MP3) goes to the audio player.
        // fileToPlay may be null here when the song comes from the blob.
        if (!song.isMtv && !song.isKtv) {
            // RUTA PARA SA AUDIO KARAOKE (MIDI / KAR / MP3)
            if (bgManager.isMtv()) bgManager.restoreDefaultBackground()
            // The lyric view is shown before playback; onSongStarted fills in the lines once
            // parsing is done.
            binding.karaokeLyricView.visibility = View.VISIBLE
            binding.tvHudSongCode.text = song.codeFormatted
            binding.tvHudSongTitle.text = song.title.uppercase()
            // A blank or "Unknown" singer is shown as a generic label instead.
            binding.tvHudSongSinger.text = if (song.singer.isNotBlank() && song.singer != "Unknown") song.singer else "KARAOKE MASTER"
            binding.btnControlPlayPause.text = "⏸"
            // The player's callbacks then drive the lyrics, scoring and completion.
            player.playSong(song, fileToPlay)
        } else {
            // RUTA PARA SA VIDEO KARAOKE (MTV / KTV)
            player.stop()
            // INVISIBLE keeps the lyric view's layout space while the video plays, unlike GONE.
            binding.karaokeLyricView.visibility = View.INVISIBLE
            binding.karaokeLyricView.setLyrics(emptyList())
            // KTV and MTV get their own badge and fallback singer label in the HUD.
            val kindBadge = if (song.isKtv) "🎤 [KTV]" else "🎬 [MTV]"
            val kindLabelShort = if (song.isKtv) "KTV KARAOKE" else "MTV VIDEO"
            
            binding.tvHudSongCode.text = song.codeFormatted
            binding.tvHudSongTitle.text = "$kindBadge ${song.title.uppercase()}"
            binding.tvHudSongSinger.text = if (song.singer.isNotBlank() && song.singer != "Unknown") song.singer else kindLabelShort
            binding.btnControlPlayPause.text = "⏸"
            // Only a real file is played; a blob-only video song gets no bgManager call here.
            if (fileToPlay != null) bgManager.playMtvVideo(fileToPlay)
        }
    }
    
    /**
     * Announces the download in a toast and in the HUD, then launches the suspending overload with
     * the destination file.
     */
    private fun downloadAndPlaySong(song: Song) {
        // The same songs-folder fallback as findSongFile, so the file lands where findSongFile
        // will look for it.
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        sDir.mkdirs()
        // Saved under the catalog filename, which findSongFile tries directly.
        val destFile = File(sDir, song.filename)
        
        // Chooses the word shown in the toast; KTV is tested before MTV.
        val kindLabel = when {
            song.isKtv -> "KTV Video"
            song.isMtv -> "MTV Video"
            else -> "Kanta"
        }
        Toast.makeText(this, "Dina-download ang $kindLabel mula sa Cloud: #${song.codeFormatted}...", Toast.LENGTH_SHORT).show()
        binding.tvHudSongTitle.text = "⏳ DINA-DOWNLOAD: ${song.title.uppercase()}"
        binding.tvHudSongSinger.text = "Kumukuha ng video mula sa Cloud Server..."
        // The suspending overload does the network work and the playback afterwards.
        lifecycleScope.launch { downloadAndPlaySong(destFile, song) }
    }

    // Blocking download; writes to a ".tmp" file first and then swaps it into place.
    fun downloadSingleSongFile(urlStr: String, destFile: File): Boolean {
        // Blocking. Android forbids network on the main thread, so callers must run it on a
        // background dispatcher. Returns true only after an HTTP 200 response was saved to a
        // non-empty file at destFile.
        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // 10 seconds to connect; 60 seconds is the limit for each read, not for the whole
            // download.
            conn.connectTimeout = 10000
            conn.readTimeout = 60000
            // HttpURLConnection follows redirects only within the same protocol, so an http→https
            // redirect still returns the 3xx and fails the 200 check below.
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "SelroVo-Android")
            // Any status other than 200, including 206 and redirects, gives false.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // The temporary file sits in the same folder as the destination, so the rename
                // below stays within one file system.
                val tempFile = File(destFile.parentFile, destFile.name + ".tmp")
                conn.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // A download that wrote no bytes is not promoted to the real name.
                if (tempFile.exists() && tempFile.length() > 0) {
                    // The old file is deleted first, because renameTo can fail when the target
                    // already exists.
                    if (destFile.exists()) destFile.delete()
                    tempFile.renameTo(destFile)
                    return true
                }
            }
            // Reached for non-200 responses and for empty downloads.
            return false
        } catch (e: Exception) {
            Log.e("MainActivity", "Download song error: $urlStr", e)
            // Any exception (bad URL, timeout, I/O) is logged with the URL and reported as false
            // instead of being thrown.
            return false
        }
    }

    /**
     * True when the song is in an available blob, or when its exact catalog filename exists and is
     * non-empty. Unlike findSongFile it tries no alternate or token-matched names.
     */
    fun isSongDownloaded(song: Song): Boolean {
        // The blob is checked first, so blob songs show as downloaded even with no file on disk.
        if (KaraokeBlobReader.isBlobAvailable(this) && song.isBlob) return true
        
        // The same songs-path fallback as the other file methods.
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        
        // Only the exact catalog name counts.
        val exact = File(sDir, song.filename)
        if (exact.exists() && exact.length() > 0) return true

        return false
    }

    /**
     * Downloads a song file to keep offline without playing it. If the file already exists, it
     * reports success at once. onComplete receives the success flag.
     */
    fun downloadSongOffline(song: Song, onComplete: ((Boolean) -> Unit)? = null) {
        val sDir = songsFolder ?: File(getExternalFilesDir(null) ?: filesDir, "songs")
        if (!sDir.exists()) sDir.mkdirs()
        val destFile = File(sDir, song.filename)
        
        // A non-empty existing file counts as done: the callback gets true and no network call is
        // made.
        if (destFile.exists() && destFile.length() > 0) {
            Toast.makeText(this, "Naka-download na offline ang #${song.codeFormatted}!", Toast.LENGTH_SHORT).show()
            onComplete?.invoke(true)
            return
        }

        // The type word for the toast; KTV is tested before MTV as in downloadAndPlaySong.
        val typeLabel = if (song.isKtv) "KTV" else if (song.isMtv) "MTV" else "Kanta"
        Toast.makeText(this, "Dina-download ang $typeLabel #${song.codeFormatted}...", Toast.LENGTH_SHORT).show()
        // The suspending overload performs the download and calls onComplete when it ends.
        lifecycleScope.launch {
            downloadSongOffline(destFile, song, onComplete)
        }
    }

    /**
     * Callable from any coroutine: the cloud lookup always runs on the IO dispatcher and the
     * result comes back to the caller's context.
     */
    suspend fun fetchSongFromCloud(code: Int): Song? = withContext(Dispatchers.IO) {
        // fetchSongFromCloudOnServers may return null, for example for an unknown code.
        fetchSongFromCloudOnServers(code)
    }

    private fun checkForCloudSongUpdates() {
    }

    // ═══════════════════════════════════════════════════════════════
    // Queue / Playback Callbacks
    // ═══════════════════════════════════════════════════════════════
    

    fun playNextReservedSong() {
        // A cinema page left in the web view is blanked so its audio stops before the next song.
        if (binding.wvMainVideoEmbed.visibility == View.VISIBLE) {
            binding.wvMainVideoEmbed.visibility = View.GONE
            binding.wvMainVideoEmbed.loadUrl("about:blank")
        }
        
        // popNext returns null when the queue is empty; the queue listener then redraws the
        // badges.
        val nextSong = SongQueueManager.popNext()
        // With a next song, the queue advances straight into playSong.
        if (nextSong != null) {
            hideOsd()
            playSong(nextSong)
        } else {
            // With an empty queue, the screen goes to idle: video cleared, player stopped, lyrics
            // emptied, HUD text changed, digit row centered.
            if (bgManager.isMtv()) {
                bgManager.restoreDefaultBackground()
            }
            // Stopping an already stopped player is part of resetting to idle.
            player.stop()
            binding.layoutTopHud.visibility = View.VISIBLE
            // Cleared before showOsd below, so it picks the centered idle layout.
            binding.karaokeLyricView.isSongPlaying = false
            binding.karaokeLyricView.visibility = View.VISIBLE
            binding.karaokeLyricView.setSongInfo("", "", "")
            binding.karaokeLyricView.setLyrics(emptyList())
            binding.tvHudSongTitle.text = "TAPOS NA ANG KANTA"
            binding.tvHudSongSinger.text = "Pumili ng susunod na kanta sa Song Book o Keypad"
            clearOsd()
            // clearOsd comes first, so the idle digits show "000000".
            showOsd()
        }
    }

    /**
     * A finished MTV/KTV video restores the default background and advances the queue.
     * runOnUiThread is used because the manager may call from a player thread.
     */
    override fun onMtvCompleted() {
        // All view work below needs the main thread.
        runOnUiThread {
            binding.layoutVideoLoading.visibility = View.GONE
            bgManager.restoreDefaultBackground()
            // Advances to the next reserved song or shows the idle screen.
            playNextReservedSong()
        }
    }

    /**
     * A failed video or stream shows its message and then skips to the next reserved song, the
     * same as if it had finished.
     */
    override fun onMtvError(message: String) {
        runOnUiThread {
            binding.layoutVideoLoading.visibility = View.GONE
            Toast.makeText(this, "⚠️ Error sa stream: $message", Toast.LENGTH_LONG).show()
            // On an empty queue this shows the idle screen.
            playNextReservedSong()
        }
    }

    /**
     * Shows or hides the loading overlay during buffering. For Live TV, recognised by "LIVE TV" in
     * the HUD title set by the channel click handler, the singer line also switches between
     * loading and "● STREAMING LIVE".
     */
    override fun onMtvBuffering(isBuffering: Boolean) {
        runOnUiThread {
            if (isBuffering) {
                binding.layoutVideoLoading.visibility = View.VISIBLE
                // The HUD title is the only sign of Live TV here, so changing that title text
                // would also change this behaviour.
                if (binding.tvHudSongTitle.text.toString().contains("LIVE TV")) {
                    binding.tvHudSongSinger.text = "⏳ NAGLOLOAD NG STREAM..."
                    binding.tvVideoLoadingText.text = "⏳ NAGLOLOAD NG LIVE STREAM..."
                } else {
                    binding.tvVideoLoadingText.text = "⏳ NAGLOLOAD NG VIDEO..."
                }
            } else {
                binding.layoutVideoLoading.visibility = View.GONE
                // Songs keep their singer line; only the Live TV line changes after buffering.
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
        // Called once the player has parsed the file. Scoring starts with the parsed song, the
        // lyric lines are loaded, and a song with no lyric lines gets an INSTRUMENTAL suffix on
        // the singer line.
        runOnUiThread {
            hideOsd()
            binding.layoutTopHud.visibility = View.VISIBLE
            // Scoring starts before the first position update, since onPositionUpdate feeds the
            // same engine.
            scoreEngine.startSong(parsed)
            binding.karaokeLyricView.isSongPlaying = true
            binding.karaokeLyricView.visibility = View.VISIBLE
            binding.karaokeLyricView.setSongInfo(song.codeFormatted, song.cleanTitle, song.singer)
            // An empty list is valid; the view then shows no lines.
            binding.karaokeLyricView.setLyrics(parsed.lines)
            
            // A file with no lyrics, such as a lyric-less MIDI chosen by findSongFile, is labelled
            // as instrumental.
            if (parsed.lines.isEmpty()) {
                val baseSinger = if (song.singer.isNotBlank() && song.singer != "Unknown") song.singer else "KARAOKE MASTER"
                binding.tvHudSongSinger.text = "$baseSinger  •  INSTRUMENTAL"
            }
        }
    }

    /**
     * Each player tick moves the score engine and the lyric highlight to the same millisecond
     * position.
     */
    override fun onPositionUpdate(currentMs: Long, totalMs: Long) {
        runOnUiThread {
            // totalMs is not used here; only the current position matters to both consumers.
            scoreEngine.updatePosition(currentMs)
            binding.karaokeLyricView.updatePosition(currentMs)
        }
    }

    /**
     * Video songs, or any finish while bgManager is in MTV mode, go straight to the next reserved
     * song. A finished karaoke song shows its score instead, and the queue is not advanced here.
     */
    override fun onSongCompleted(song: Song) {
        runOnUiThread {
            // The MTV check also catches a video state left over when a MIDI song ends.
            if (song.isMtv || song.isKtv || bgManager.isMtv()) {
                bgManager.restoreDefaultBackground()
                playNextReservedSong()
            } else {
                // stopSong ends scoring and returns the result to display and save.
                val scoreResult = scoreEngine.stopSong()
                showScoreOnScreen(scoreResult)
            }
        }
    }

    /**
     * Only shows the message; playback state and the queue are not changed.
     */
    override fun onError(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // SongQueueManager.QueueListener Impl
    // ═══════════════════════════════════════════════════════════════

    override fun onQueueChanged(queue: List<Song>) {
        // The queue may change from the remote-server handler or the cloud room, off the main
        // thread, so the redraw is posted to the UI thread.
        runOnUiThread {
            updateReservedQueueUi(queue)
        }
    }

    /**
     * Rebuilds the reserved-queue strip from scratch each time: hidden when empty, otherwise one
     * badge per song with its formatted code, each opening the queue dialog.
     */
    private fun updateReservedQueueUi(queue: List<Song>) {
        // The HUD queue button is always hidden; the strip's badges take its place.
        binding.btnHudReserveQueue.visibility = View.GONE
        // An empty queue hides the strip and drops every old badge.
        if (queue.isEmpty()) {
            binding.layoutReservedQueue.visibility = View.GONE
            binding.layoutReservedBadgesList.removeAllViews()
        } else {
            binding.layoutReservedQueue.visibility = View.VISIBLE
            // All badges are removed before adding, so a shorter queue never leaves old badges
            // behind.
            binding.layoutReservedBadgesList.removeAllViews()
            // Badges follow queue order, so the next song to play is on the left.
            for (song in queue) {
                // One badge per reserved song
                val badge = layoutInflater.inflate(R.layout.item_reserved_badge, binding.layoutReservedBadgesList, false) as TextView
                // Only the code is shown; the full title is in the queue dialog.
                badge.text = song.codeFormatted
                // Every badge opens the same queue dialog, not a view of that one song.
                badge.setOnClickListener {
                    showQueueDialog()
                }
                // Added with the layout params inflated against the list's parent type, since
                // inflate was given the parent with attach false.
                binding.layoutReservedBadgesList.addView(badge)
            }
        }
    }

    /**
     * Renders a QR code into a size×size bitmap, black modules on white. A 512 default means
     * 262,144 setPixel calls, which is why callers run it on Dispatchers.Default.
     * QRCodeWriter.encode throws WriterException when the content cannot be encoded.
     */
    fun generateQrBitmap(content: String, size: Int = 512): Bitmap {
        val writer = QRCodeWriter()
        // The matrix is requested at the full bitmap size, so each module covers a whole block of
        // pixels.
        val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size)
        val width = bitMatrix.width
        val height = bitMatrix.height
        // RGB_565 has no alpha channel and uses half the memory of ARGB_8888; the image only needs
        // black and white.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        // Pixel-by-pixel copy; x is columns and y is rows, matching BitMatrix.get(x, y).
        for (x in 0 until width) {
            for (y in 0 until height) {
                // true means a dark module.
                bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    /**
     * Shows the remote-pairing dialog with two tabs. The Wi-Fi tab shows the local address plus a
     * QR for its /r/<pin> path; the web tab, selected first, shows a cloud URL and its QR. While
     * the dialog is open, a PIN change updates the HUD button and redraws the current tab.
     */
    private fun showRemoteConnectionDialog() {
        // When the local server is null, the loopback address is shown. It is only reachable from
        // the device itself.
        val ipUrl = remoteServer?.getLocalIpAddress() ?: "127.0.0.1"
        // A var, because the PIN listener below replaces it when a new PIN arrives; "----" is
        // shown when there is no cloud room.
        var pin = cloudRoomManager?.roomPin ?: "----"
        // The port is the one the remote server listens on. It is also repeated in the Wi-Fi
        // label text.
        val localAddress = "http://$ipUrl:${KaraokeRemoteServer.HTTP_PORT}"

        // A plain Dialog with the title bar removed before the content is set.
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_remote_qr)
        // A transparent window background leaves only the layout's own rounded background visible.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val ivQrCode = dialog.findViewById<ImageView>(R.id.ivQrCode)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseQr)
        val btnTabWifiApp = dialog.findViewById<Button>(R.id.btnTabWifiApp)
        val btnTabCloudWeb = dialog.findViewById<Button>(R.id.btnTabCloudWeb)
        val tvQrRoomPin = dialog.findViewById<TextView>(R.id.tvQrRoomPin)
        val tvQrWebUrl = dialog.findViewById<TextView>(R.id.tvQrWebUrl)
        val tvQrSubtitle = dialog.findViewById<TextView>(R.id.tvQrSubtitle)

        // false selects the web tab at first; the tab buttons flip it.
        var isWifiApp = false

        // Redraws both tab styles, the subtitle, the PIN line, the URL text and the QR for
        // whichever tab is selected. It reads the current pin, so calling it after a PIN change
        // refreshes everything.
        fun updateTabs() {
            // The selected tab gets the amber background and black text; the other gets a
            // transparent background and grey text.
            if (isWifiApp) {
                // Wi-Fi Tab Design
                btnTabWifiApp?.setBackgroundResource(R.drawable.bg_button_amber)
                btnTabWifiApp?.setTextColor(android.graphics.Color.BLACK)
                btnTabCloudWeb?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                btnTabCloudWeb?.setTextColor(android.graphics.Color.parseColor("#94A3B8"))

                tvQrSubtitle?.text = "Para sa Karaoke Remote APK o Local Wi-Fi:"
                // Both tabs show the same PIN line.
                tvQrRoomPin?.text = "ROOM PIN: $pin"

                // Shows the Wi-Fi IP together with the room PIN
                tvQrWebUrl?.text = "Wi-Fi IP: $ipUrl:${KaraokeRemoteServer.HTTP_PORT} (PIN: $pin)"

                // Wi-Fi link with the '/r/PIN' path
                val deepLinkUrl = "$localAddress/r/$pin"
                // renderRemoteQr runs on Dispatchers.Default, since building the QR bitmap is
                // heavy work.
                lifecycleScope.launch(Dispatchers.Default) { renderRemoteQr(deepLinkUrl, ivQrCode) }
            } else {
                // Web Tab Design
                btnTabCloudWeb?.setBackgroundResource(R.drawable.bg_button_amber)
                btnTabCloudWeb?.setTextColor(android.graphics.Color.BLACK)
                btnTabWifiApp?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                btnTabWifiApp?.setTextColor(android.graphics.Color.parseColor("#94A3B8"))

                tvQrSubtitle?.text = "I-scan gamit ang Camera o Web Remote (iPhone / Android):"
                tvQrRoomPin?.text = "ROOM PIN: $pin"

                // Set the static text row to show the formatted web URL cleanly
                val cleanDomain = "sing-room.example"
                // The label shows the short host and path; the QR below encodes the full https
                // URL.
                tvQrWebUrl?.text = "$cleanDomain/r/$pin"

                // Supply the full cloud link with https:// for camera browser/web support
                val cloudRemoteUrl = "https://sing-room.example/r/$pin"
                // renderQr builds the bitmap off the main thread and sets it on the main thread.
                renderQr(ivQrCode, cloudRemoteUrl)
            }
        }

        // Refresh the QR when the room PIN changes
        cloudRoomManager?.onPinChangedListener = { newPin ->
            pin = newPin
            // This listener replaces the HUD button's one from setupRemoteServer, so it tells the button too.
            binding.btnHudRemoteInfo.text = "\uD83D\uDCF1 REMOTE #$newPin"
            if (dialog.isShowing) {
                // Updated only while the dialog is showing; the HUD button above is updated either
                // way.
                tvQrRoomPin?.text = "ROOM PIN: $newPin"
                updateTabs() // redraw both URLs with new PIN instantly
            }
        }

        // Switching tabs redraws with the current PIN.
        btnTabWifiApp?.setOnClickListener {
            isWifiApp = true
            updateTabs()
        }

        // The web tab is the one shown first.
        btnTabCloudWeb?.setOnClickListener {
            isWifiApp = false
            updateTabs()
        }

        // Closing goes through dismiss, so the dismiss listeners run.
        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // Detaches the dialog's PIN listener when it closes, so later PIN changes no longer touch
        // its views.
        dialog.setOnDismissListener {
            cloudRoomManager?.onPinChangedListener = null
        }

        // Initialize defaults (Web remote selected first)
        updateTabs()

        // Capped at 380 dp wide.
        registerDialog(dialog, 380)
        dialog.show()
    }

    /**
     * Builds the QR bitmap on Dispatchers.Default and sets it on the main thread. Any failure is
     * printed and the image keeps whatever it showed before.
     */
    private fun renderQr(ivQrCode: ImageView, url: String) {
        // Launched on lifecycleScope, so it is cancelled if the activity is destroyed mid-render.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // 512 px square, the same size as generateQrBitmap's default.
                val qrBitmap = generateQrBitmap(url, 512)
                // ImageView must be touched on the main thread, hence the switch.
                withContext(Dispatchers.Main) {
                    ivQrCode.setImageBitmap(qrBitmap)
                }
            } catch (e: Exception) {
                // An encoding failure leaves the previous QR in place rather than crashing.
                e.printStackTrace()
            }
        }
    }

    /**
     * Sound-font picker. It shows the active font's label and size, loads the list of fonts on IO,
     * and on Apply either applies a font already on disk or downloads it first with a progress
     * panel, the dialog's buttons being disabled during the download.
     */
    private fun showSoundFontDialog() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_soundfont)
        // A transparent window background, as in the other custom dialogs.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val btnClose = dialog.findViewById<Button>(R.id.btnCloseSoundFont)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancelSoundFont)
        val btnApply = dialog.findViewById<Button>(R.id.btnApplySoundFont)
        val tvCurrentActiveSf = dialog.findViewById<TextView>(R.id.tvCurrentActiveSf)
        val tvCurrentActiveSize = dialog.findViewById<TextView>(R.id.tvCurrentActiveSize)
        val rvSoundFonts = dialog.findViewById<RecyclerView>(R.id.rvSoundFonts)
        val pbLoading = dialog.findViewById<ProgressBar>(R.id.pbLoadingSoundFonts)
        val tvEmpty = dialog.findViewById<TextView>(R.id.tvEmptySoundFonts)

        val layoutProgress = dialog.findViewById<LinearLayout>(R.id.layoutSfProgress)
        val tvDownloadStatus = dialog.findViewById<TextView>(R.id.tvSfDownloadStatus)
        val tvDownloadPercent = dialog.findViewById<TextView>(R.id.tvSfDownloadProgressPercent)
        val pbDownload = dialog.findViewById<ProgressBar>(R.id.pbSfDownload)
        val tvDownloadBytes = dialog.findViewById<TextView>(R.id.tvSfDownloadBytes)

        // A plain vertical list.
        rvSoundFonts.layoutManager = LinearLayoutManager(this)

        // The active font's file name and label are kept in the "karaoke_settings" preferences.
        val prefs = getSharedPreferences("karaoke_settings", Context.MODE_PRIVATE)
        // Sound fonts live in a "sound" folder under the same media base as songs.
        val soundDir = File(getExternalFilesDir(null) ?: filesDir, "sound")
        soundDir.mkdirs()

        // The ?: is needed because getString is declared nullable even with a default.
        val activeSfFilename = prefs.getString("active_soundfont_filename", "soundfont.sf2") ?: "soundfont.sf2"
        val activeSfFile = File(soundDir, activeSfFilename)
        // null on first run, before any font has been applied.
        var activeSfName = prefs.getString("active_soundfont_name", null)

        // Failsafe sync labels
        if (activeSfName == null) {
            // First run: the label is chosen from the active file. If it exists and is under
            // 30,000,000 bytes, the first label is used; if it is missing or larger, the second.
            // The choice is saved so later openings skip this step.
            activeSfName = if (activeSfFile.exists() && activeSfFile.length() < 30000000L) "reyna se" else "Dream SAM2634 (Megapro / Platinum)"
            prefs.edit().putString("active_soundfont_name", activeSfName).apply()
        } else if (activeSfFile.exists() && activeSfFile.length() < 30000000L && activeSfName.contains("Dream", true)) {
            activeSfName = if (activeSfFile.exists() && activeSfFile.length() < 30000000L) "reyna se" else "Dream SAM2634 (Megapro / Platinum)"
            // Saved with apply(), which writes in the background.
            prefs.edit().putString("active_soundfont_name", activeSfName).apply()
        }

        // Formatted with the same helper the font list uses; a missing file shows "0 MB".
        val currentSizeFormatted = if (activeSfFile.exists()) SoundFontItem.formatBytes(activeSfFile.length()) else "0 MB"

        tvCurrentActiveSf.text = activeSfName
        tvCurrentActiveSize.text = currentSizeFormatted

        // Close and Cancel both just dismiss; nothing is applied.
        btnClose.setOnClickListener { dialog.dismiss() }
        btnCancel.setOnClickListener { dialog.dismiss() }

        // A sound font counts as present when its file is larger than 100 KB; a bundled
        // soundfont.sf2 of 15-25 MB stands in for the "reyna" item.
        // A file counts only above 100,000 bytes, so empty or partial downloads read as missing.
        // The "reyna" item (id 11 or a name containing "reyna") also counts when soundfont.sf2 is
        // 15,000,000 to 25,000,000 bytes. resolveTargetFile must apply the same rules in the same
        // order, or the Apply/Update label will disagree with what Apply does.
        val isDownloaded: (SoundFontItem) -> Boolean = { sf ->
            val targetFile = File(soundDir, sf.getLocalFilename())
            val fallbackFile = File(soundDir, sf.filename)
            val defaultSoundfontFile = File(soundDir, "soundfont.sf2")

            val isPreInstalledReyna = (sf.id == 11 || sf.name.contains("reyna", ignoreCase = true)) &&
                    defaultSoundfontFile.exists() &&
                    defaultSoundfontFile.length() in 15000000L..25000000L

            (targetFile.exists() && targetFile.length() > 100000L) ||
                    (fallbackFile.exists() && fallbackFile.length() > 100000L) ||
                    isPreInstalledReyna
        }

        // Picks the file Apply should use, in the same order as isDownloaded. Example: item id 11,
        // with no file of its own and a soundfont.sf2 of 20,000,000 bytes, resolves to
        // soundfont.sf2 and applies without a download. When nothing qualifies, the item's own
        // path is returned as the download target.
        val resolveTargetFile: (SoundFontItem) -> File = { sf ->
            val targetFile = File(soundDir, sf.getLocalFilename())
            val fallbackFile = File(soundDir, sf.filename)
            val defaultSoundfontFile = File(soundDir, "soundfont.sf2")

            when {
                // The item's own local name comes first.
                targetFile.exists() && targetFile.length() > 100000L -> targetFile
                // Then the item's catalog filename.
                fallbackFile.exists() && fallbackFile.length() > 100000L -> fallbackFile
                (sf.id == 11 || sf.name.contains("reyna", ignoreCase = true)) &&
                        defaultSoundfontFile.exists() &&
                        defaultSoundfontFile.length() in 15000000L..25000000L -> defaultSoundfontFile
                else -> targetFile
            }
        }

        // Filled by soundFontDialogLoad once the list is built. Apply reads the selection through
        // it, and it stays null until loading finishes.
        val adapter = Ref.ObjectRef<SoundFontAdapter?>()

        // The spinner shows until the loader replaces it with the list or the empty message.
        pbLoading.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        // Loaded on IO. The loader receives the views, the isDownloaded rule and the Apply button
        // so it can set the button's APPLY/UPDATE state.
        lifecycleScope.launch(Dispatchers.IO) {
            // The active label is passed in a new Ref initialised from the local value.
            soundFontDialogLoad(this@MainActivity, pbLoading, adapter, Ref.ObjectRef<String>().apply { element = activeSfName }, activeSfFilename, isDownloaded, rvSoundFonts, btnApply, tvEmpty)
        }

        // Apply with nothing selected only shows a toast.
        btnApply.setOnClickListener {
            val selected = adapter.element?.selectedItem
            // This is null both before the list has loaded and when nothing is selected.
            if (selected == null) {
                Toast.makeText(this, "Pumili muna ng SoundFont sa listahan.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The name the downloaded file will be saved under.
            val targetFilename = selected.getLocalFilename()
            // Resolved the same way the list decided the item was downloaded, so the label and the
            // action agree.
            val targetFile = resolveTargetFile(selected)

            // The same 100,000-byte threshold as isDownloaded; a smaller file is downloaded again.
            if (targetFile.exists() && targetFile.length() > 100000L) {
                // Applied on IO. The dialog is passed so the apply step can close it.
                applySoundFontDirectly(selected, targetFile, dialog)
            } else {
                // Download the sound font before applying it
                btnApply.isEnabled = false
                // All three buttons are disabled so the dialog cannot be closed or re-applied from
                // them mid-download. downloadSoundFont receives them so it can turn them back on.
                btnCancel.isEnabled = false
                btnClose.isEnabled = false

                layoutProgress.visibility = View.VISIBLE
                // The progress panel is reset before the download reports its first bytes.
                pbDownload.progress = 0
                tvDownloadPercent.text = "0%"
                tvDownloadStatus.text = "Kumukonekta sa server para sa ${selected.name}..."
                tvDownloadBytes.text = "0 MB / ${selected.fileSizeFormatted}"

                // On IO, with every progress view passed in so the download can report bytes and
                // percent.
                lifecycleScope.launch(Dispatchers.IO) {
                    downloadSoundFont(soundDir, targetFilename, selected, targetFile, tvDownloadStatus, pbDownload, tvDownloadPercent, tvDownloadBytes, this@MainActivity, dialog, btnApply, btnCancel, btnClose, layoutProgress)
                }

            }
        }

        // Capped at 560 dp wide.
        registerDialog(dialog, 560)
        dialog.show()
    }

    /**
     * APPLY when nothing is selected or the selection passes isDownloaded; UPDATE when it would
     * have to be downloaded first, which is what the Apply handler then does.
     */
    fun updateApplyButtonState(btnApply: Button, isDownloaded: (SoundFontItem) -> Boolean, selected: SoundFontItem?) {
        // No selection keeps the neutral APPLY label.
        if (selected == null) {
            btnApply.text = "APPLY"
            return
        }
        // The same isDownloaded rule the dialog uses, so labels follow the shared size thresholds.
        if (isDownloaded(selected)) {
            btnApply.text = "APPLY"
        } else {
            btnApply.text = "UPDATE"
        }
    }

    /**
     * Applies a font that is already on disk, on the IO dispatcher; the dialog is passed along so
     * the background step can close it.
     */
    fun applySoundFontDirectly(selected: SoundFontItem, sfFile: File, dialog: android.app.Dialog) {
        // IO, since applying reads the font file.
        lifecycleScope.launch(Dispatchers.IO) {
            applySoundFontInBackground(sfFile, selected, dialog)
        }
    }

    /**
     * Copying the picked video is file I/O, so it runs on the IO dispatcher.
     */
    private fun importCustomBgvVideo(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            importCustomBgvVideoCoroutine(uri)
        }
    }

    /**
     * Background-video manager. It merges a fixed catalog with any mp4/mkv already in the bgv
     * folder, lists them with apply, download and delete actions, filters by category, and
     * summarises what is installed. Every change rebuilds the merged list from disk.
     */
    private fun showBgvManagerDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_bgv)
        // A transparent window background leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnClose = dialog.findViewById<TextView>(R.id.btnCloseBgv)
        val btnCloseFooter = dialog.findViewById<TextView>(R.id.btnCloseBgvFooter)
        val tvCurrentActiveBgv = dialog.findViewById<TextView>(R.id.tvCurrentActiveBgv)
        val btnNextQuick = dialog.findViewById<TextView>(R.id.btnNextBgvQuick)
        val btnImportCustom = dialog.findViewById<TextView>(R.id.btnImportCustomBgv)

        val btnFilterAll = dialog.findViewById<TextView>(R.id.btnFilterAll)
        val btnFilter3D = dialog.findViewById<TextView>(R.id.btnFilter3D)
        val btnFilterMotion = dialog.findViewById<TextView>(R.id.btnFilterMotion)
        val btnFilterNature = dialog.findViewById<TextView>(R.id.btnFilterNature)
        val btnFilterCustom = dialog.findViewById<TextView>(R.id.btnFilterCustom)

        val rvVideos = dialog.findViewById<RecyclerView>(R.id.rvBgvVideos)
        val tvBgvEmpty = dialog.findViewById<TextView>(R.id.tvBgvEmpty)
        val tvBgvSummary = dialog.findViewById<TextView>(R.id.tvBgvSummary)

        val layoutProgress = dialog.findViewById<View>(R.id.layoutBgvProgress)
        val tvProgressTitle = dialog.findViewById<TextView>(R.id.tvBgvProgressTitle)
        val tvProgressBytes = dialog.findViewById<TextView>(R.id.tvBgvProgressBytes)
        val pbProgress = dialog.findViewById<ProgressBar>(R.id.pbBgvProgress)

        rvVideos.layoutManager = LinearLayoutManager(this)

        // The same media base as songs and sound fonts.
        val targetDir = getExternalFilesDir(null) ?: filesDir
        // Catalog downloads and custom videos are kept here; isDownloaded and getExistingFile also
        // look directly in the base folder.
        val bgvDir = File(targetDir, "bgv")
        if (!bgvDir.exists()) {
            bgvDir.mkdirs()
        }

        // Ang Official Catalog ng mga offline video
        val cloudDomain = "https://bgv-files.example"
        // Each BgvItem gives, in order: id, display name, category, filename, catalog size in
        // bytes, path relative to bgv, and download URL. The category strings must match the
        // filter values passed to setFilterActive.
        val officialCatalog = listOf(
            BgvItem("3d_sayaw1", "Sayaw 1 (Dancers)", "3D", "Sayaw1.mp4", 22043061L, "3D/Sayaw1.mp4", "$cloudDomain/bgv/3D/Sayaw1.mp4"),
            BgvItem("3d_sayaw2", "Sayaw 2 (Dancers)", "3D", "Sayaw2.mp4", 25000000L, "3D/Sayaw2.mp4", "$cloudDomain/bgv/3D/Sayaw2.mp4"),
            BgvItem("3d_sayaw3", "Sayaw 3 (Dancers)", "3D", "Sayaw3.mp4", 79000000L, "3D/Sayaw3.mp4", "$cloudDomain/bgv/3D/Sayaw3.mp4"),

            BgvItem("motion_1", "Motion Graphics 1", "Motion", "motion1.mp4", 29287197L, "Motion/motion1.mp4", "$cloudDomain/bgv/Motion/motion1.mp4"),
            BgvItem("motion_2", "Motion Graphics 2", "Motion", "motion2.mp4", 18771034L, "Motion/motion2.mp4", "$cloudDomain/bgv/Motion/motion2.mp4"),
            BgvItem("motion_3", "Motion Graphics 3", "Motion", "motion3.mp4", 20211436L, "Motion/motion3.mp4", "$cloudDomain/bgv/Motion/motion3.mp4"),
            BgvItem("motion_4", "Motion Graphics 4", "Motion", "motion4.mp4", 21064272L, "Motion/motion4.mp4", "$cloudDomain/bgv/Motion/motion4.mp4"),

            BgvItem("nature_1", "Nature & Scenery 1", "Nature", "Video1.mp4", 56434177L, "Nature/Video1.mp4", "$cloudDomain/bgv/Nature/Video1.mp4"),
            BgvItem("nature_2", "Nature & Scenery 2", "Nature", "Video2.mp4", 58451783L, "Nature/Video2.mp4", "$cloudDomain/bgv/Nature/Video2.mp4"),
            BgvItem("nature_3", "Nature & Scenery 3", "Nature", "Video3.mp4", 57677817L, "Nature/Video3.mp4", "$cloudDomain/bgv/Nature/Video3.mp4"),
            BgvItem("nature_4", "Nature & Scenery 4", "Nature", "Video4.mp4", 61476385L, "Nature/Video4.mp4", "$cloudDomain/bgv/Nature/Video4.mp4")
        )

        // The playing background's file name, or a catalog name when nothing is playing; it
        // decides which row shows as active.
        var currentActiveFilename = bgManager.getCurrentVideoFile()?.name ?: "motion2.mp4"
        tvCurrentActiveBgv.text = currentActiveFilename

        // The lambdas inside the constructor call refer to this var; it is null while the adapter
        // is built but set before any row can be clicked.
        var adapter: BgvAdapter? = null
        // The companion helpers take the adapter through this Ref, which is filled once
        // construction is done.
        val adapterRef = Ref.ObjectRef<BgvAdapter?>()

        // Built once here and rebuilt after every apply, download, delete or import.
        val allItems = buildMergedList(officialCatalog, bgvDir)
        // Counts and sizes what is on disk now.
        updateSummary(tvBgvSummary, bgvDir, targetDir, allItems)

        // The catalog item's own state is not stored; isDownloaded reads the disk each time a row
        // asks.
        adapter = BgvAdapter(
            allItems = allItems,
            currentActiveFilename = currentActiveFilename,
            isDownloaded = { isDownloaded(bgvDir, targetDir, it) },
            onApply = { item ->
                val file = getExistingFile(bgvDir, targetDir, item)
                if (file.exists()) {
                    // Plays the found file and moves the active highlight. getExistingFile returns
                    // the strict path when nothing qualifies, and that usually fails the exists()
                    // check above.
                    bgManager.playSpecificVideo(file)
                    currentActiveFilename = file.name
                    tvCurrentActiveBgv.text = currentActiveFilename
                    // Rebuilt from disk, so a file that just appeared is listed too.
                    adapter?.updateList(buildMergedList(officialCatalog, bgvDir), currentActiveFilename)
                    Toast.makeText(this@MainActivity, "🎬 Aktibo na: ${item.name}!", Toast.LENGTH_SHORT).show()
                }
            },
            onDownload = { item ->
                downloadSingleBgv(item, bgvDir, layoutProgress, tvProgressTitle, tvProgressBytes, pbProgress, adapter) {
                    val freshList = buildMergedList(officialCatalog, bgvDir)
                    // Prefers what bgManager is actually playing over the last applied name.
                    val activeNow = bgManager.getCurrentVideoFile()?.name ?: currentActiveFilename
                    tvCurrentActiveBgv.text = activeNow
                    // The list is refreshed together with the summary on the line below.
                    adapter?.updateList(freshList, activeNow)
                    updateSummary(tvBgvSummary, bgvDir, targetDir, freshList)
                }
            },
            onDelete = { item ->
                val fileToDel = getExistingFile(bgvDir, targetDir, item)
                if (fileToDel.exists()) {
                    // Deleting asks for confirmation first.
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Kumpirmasyon")
                        .setMessage("Nais mo bang burahin ang background video na '${item.name}'?")
                        .setPositiveButton("Burahin") { di, i ->
                            onBgvDeleted(fileToDel, this@MainActivity, targetDir, adapterRef, item, officialCatalog, bgvDir, tvBgvSummary, di, i)
                        }
                        .setNegativeButton("Kanselahin", null)
                        .show()
                }
            }
        )
        // Set before the Ref, so the adapter is already in the list when the Ref is filled.
        rvVideos.adapter = adapter
        // From here on the companion helpers can reach the adapter.
        adapterRef.element = adapter

        // The order of the five filter buttons; setFilterActive restyles all of them on each
        // filter tap.
        val filterButtons = listOf(btnFilterAll, btnFilter3D, btnFilterMotion, btnFilterNature, btnFilterCustom)

        // Each filter tap first sets the secondary/primary backgrounds. setFilterActive then
        // restyles every button, so its cyan/glass colours are what remain.
        btnFilterAll.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterAll.setBackgroundResource(R.drawable.bg_button_primary)
            // "ALL" is passed as-is to the adapter's filterByCategory.
            onFilterAllClicked(btnFilterAll, filterButtons, adapterRef, it)
        }

        btnFilter3D.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilter3D.setBackgroundResource(R.drawable.bg_button_primary)
            onFilter3DClicked(btnFilter3D, filterButtons, adapterRef, it)
        }

        btnFilterMotion.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterMotion.setBackgroundResource(R.drawable.bg_button_primary)
            onFilterMotionClicked(btnFilterMotion, filterButtons, adapterRef, it)
        }

        btnFilterNature.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterNature.setBackgroundResource(R.drawable.bg_button_primary)
            onFilterNatureClicked(btnFilterNature, filterButtons, adapterRef, it)
        }

        btnFilterCustom.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterCustom.setBackgroundResource(R.drawable.bg_button_primary)
            onFilterCustomClicked(btnFilterCustom, filterButtons, adapterRef, it)
        }

        // Switches to the next background straight from the dialog and refreshes the label and
        // list.
        btnNextQuick.setOnClickListener {
            onNextBgvClicked(this, Ref.ObjectRef<String>().apply { element = currentActiveFilename }, tvCurrentActiveBgv, adapterRef, officialCatalog, bgvDir, it)
        }

        // I-refresh ang listahan para lumabas ang mga custom video na nasa bgv folder
        btnImportCustom.setOnClickListener {
            // Rebuilt so custom videos already in the folder are listed before the picker opens.
            val refreshed = buildMergedList(officialCatalog, bgvDir)
            adapter?.updateList(refreshed, tvCurrentActiveBgv.text.toString())
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterCustom.setBackgroundResource(R.drawable.bg_button_primary)
            // Switches the list to the Custom category.
            adapter?.filterByCategory("Custom")
            updateSummary(tvBgvSummary, bgvDir, targetDir, refreshed)
            // The long toast shows the folder's absolute path, where videos can also be copied by
            // hand.
            Toast.makeText(this, "📁 Ilagay ang mga MP4/MKV sa: ${bgvDir.absolutePath}", Toast.LENGTH_LONG).show()
            // Sets the refresh callback and opens the system video picker.
            onImportCustomBgvClicked(this, tvCurrentActiveBgv, adapterRef, btnFilterCustom, officialCatalog, bgvDir, tvBgvSummary, targetDir, filterButtons, it)
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        btnCloseFooter.setOnClickListener {
            dialog.dismiss()
        }

        // Capped at 560 dp wide, like the sound-font dialog.
        registerDialog(dialog, 560)
        dialog.show()
    }

    /**
     * Marks the row as downloading, shows the progress panel, then downloads on IO. onComplete is
     * the dialog's refresh of list, label and summary.
     */
    private fun downloadSingleBgv(
        item: BgvItem,
        bgvDir: File,
        layoutProgress: View,
        tvTitle: TextView,
        tvBytes: TextView,
        pbProgress: ProgressBar,
        adapter: BgvAdapter?,
        onComplete: () -> Unit
    ) {
        // The safe call leaves out the row state if the adapter is missing; the download still
        // runs.
        adapter?.setDownloading(item.id)
        layoutProgress.visibility = View.VISIBLE
        tvTitle.text = "Dina-download ang: ${item.name}..."
        tvBytes.text = "Inihahanda..."
        pbProgress.progress = 0

        // The download runs on IO, with the progress views passed in so it can update them.
        lifecycleScope.launch(Dispatchers.IO) {
            downloadSingleBgvFile(item, bgvDir, pbProgress, tvBytes, adapter, layoutProgress, onComplete)
        }
    }

    /**
     * Static helpers for the background-video dialog. They hold no reference to the activity;
     * anything they need from it comes in as a parameter.
     */
    companion object {

        /**
         * True when any of three candidates is larger than 100,000 bytes: the item's strict path
         * in bgv, its filename directly in bgv, or its filename in the media base. Smaller files,
         * such as failed downloads, count as missing.
         */
        private fun isDownloaded(bgvDir: File, targetDir: File, item: BgvItem): Boolean {
            // getLocalFile places the item under bgv using its relative path.
            val strictPath = item.getLocalFile(bgvDir)
            val f1 = File(bgvDir, item.filename)
            val f2 = File(targetDir, item.filename)
            // The same three paths and threshold as getExistingFile, so a row shown as downloaded
            // always has a file to apply.
            return (strictPath.exists() && strictPath.length() > 100_000L) ||
                   (f1.exists() && f1.length() > 100_000L) ||
                   (f2.exists() && f2.length() > 100_000L)
        }

        /**
         * Returns the first of the three candidates larger than 100,000 bytes. If none is, it
         * returns the strict path, which callers check with exists().
         */
        private fun getExistingFile(bgvDir: File, targetDir: File, item: BgvItem): File {
            val strictPath = item.getLocalFile(bgvDir)
            val f1 = File(bgvDir, item.filename)
            val f2 = File(targetDir, item.filename)
            // The order decides which copy is played or deleted when several exist.
            return if (strictPath.exists() && strictPath.length() > 100_000L) strictPath
                   else if (f1.exists() && f1.length() > 100_000L) f1
                   else if (f2.exists() && f2.length() > 100_000L) f2
                   else strictPath
        }

        // I-merge ang catalog ng mga opisyal na video at mga custom na video na nasa loob na rin ng folder
        private fun buildMergedList(officialCatalog: List<BgvItem>, bgvDir: File): List<BgvItem> {
            // Catalog entries come first, in catalog order; custom files are appended after them.
            val list = officialCatalog.toMutableList()
            // A missing folder simply gives the catalog alone.
            if (bgvDir.exists()) {
                // walkTopDown recurses, so downloads in subfolders such as 3D/ or Motion/ are
                // seen; only mp4 and mkv files are kept.
                val customVids = bgvDir.walkTopDown().filter {
                    it.isFile && (it.extension.equals("mp4", true) || it.extension.equals("mkv", true))
                }.toList()

                // Each file is added at most once.
                for (f in customVids) {
                    // A file whose name matches a catalog item (ignoring case) is that item's
                    // download, so it is not listed again as custom.
                    val exists = list.any { it.filename.equals(f.name, ignoreCase = true) }
                    if (!exists) {
                        // Relative to bgv, so getLocalFile can rebuild the path for custom items
                        // too.
                        val rel = f.relativeTo(bgvDir).path
                        val catGroup = if (f.parentFile?.name?.equals("Custom", true) == true) "Custom" else "Custom"
                        // Underscores become spaces: "party_loop.mp4" becomes "party loop".
                        val niceName = f.nameWithoutExtension.replace("_", " ")
                        // Custom entries have an empty download URL and isCustom set, the size
                        // read from disk, and an id built from the name's hash.
                        list.add(BgvItem(
                            id = "local_${f.name.hashCode()}",
                            name = niceName,
                            category = catGroup,
                            filename = f.name,
                            fileSize = f.length(),
                            relativePath = rel,
                            downloadUrl = "",
                            isCustom = true
                        ))
                    }
                }
            }
            // Returns a new list; the catalog passed in is not modified.
            return list
        }

        /**
         * Writes "N … (size)" using the items that pass isDownloaded.
         */
        private fun updateSummary(tvBgvSummary: TextView, bgvDir: File, targetDir: File, items: List<BgvItem>) {
            // Checks the disk once per item.
            val downloadedCount = items.count { isDownloaded(bgvDir, targetDir, it) }
            // Totals use the length of the file actually found on disk, not the fileSize in the
            // catalog.
            val totalBytes = items.filter { isDownloaded(bgvDir, targetDir, it) }.sumOf { getExistingFile(bgvDir, targetDir, it).length() }
            // The total uses formatBytes from the sound-font model so sizes read the same across
            // dialogs.
            tvBgvSummary.text = "$downloadedCount na background video ang naka-install (${SoundFontItem.formatBytes(totalBytes)})"
        }

        /**
         * Runs after the user confirms deletion. It deletes the file, reloads bgManager's video
         * set from the media base, rebuilds the merged list, and refreshes highlight and summary.
         */
        private fun onBgvDeleted(
            file: File,
            activity: MainActivity,
            targetDir: File,
            adapterRef: Ref.ObjectRef<BgvAdapter?>,
            item: BgvItem,
            officialCatalog: List<BgvItem>,
            bgvDir: File,
            tvBgvSummary: TextView,
            di: DialogInterface,
            i: Int
        ) {
            // The result of delete is ignored; the list is rebuilt from disk, so a failed delete
            // leaves the row still marked as installed.
            file.delete()
            // Reloaded from the same base folder that locateMediaFolders uses.
            activity.bgManager.loadVideosFromDirectory(targetDir)
            val reloadedList = buildMergedList(officialCatalog, bgvDir)
            // An empty string when nothing is playing, so no row is highlighted.
            val active = activity.bgManager.getCurrentVideoFile()?.name ?: ""
            adapterRef.element?.updateList(reloadedList, active)
            updateSummary(tvBgvSummary, bgvDir, targetDir, reloadedList)
            Toast.makeText(activity, "Nabura ang video: ${item.name}", Toast.LENGTH_SHORT).show()
        }

        private fun setFilterActive(filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, activeBtn: TextView, category: String) {
            // Exactly one button, the tapped one, gets the cyan bold style; the others get glass
            // and normal weight.
            filterButtons.forEach { btn ->
                if (btn == activeBtn) {
                    // Black text on cyan marks the active filter.
                    btn.setBackgroundResource(R.drawable.bg_button_cyan)
                    btn.setTextColor(android.graphics.Color.BLACK)
                    btn.setTypeface(null, android.graphics.Typeface.BOLD)
                } else {
                    btn.setBackgroundResource(R.drawable.bg_hud_glass)
                    btn.setTextColor(android.graphics.Color.parseColor("#CBD5E1"))
                    btn.setTypeface(null, android.graphics.Typeface.NORMAL)
                }
            }
            // The category string is passed unchanged, so it must match the BgvItem category
            // values.
            adapter.element?.filterByCategory(category)
        }
        
        /**
         * The five onFilter… helpers each pass their own category string: "ALL", "3D", "Motion",
         * "Nature", "Custom".
         */
        private fun onFilterAllClicked(btnFilterAll: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterAll, "ALL")
        }

        private fun onFilter3DClicked(btnFilter3D: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilter3D, "3D")
        }

        private fun onFilterMotionClicked(btnFilterMotion: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterMotion, "Motion")
        }

        private fun onFilterNatureClicked(btnFilterNature: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterNature, "Nature")
        }

        private fun onFilterCustomClicked(btnFilterCustom: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterCustom, "Custom")
        }

        /**
         * Advances bgManager to its next background, then updates the label, highlight and a
         * toast. A null result shows an empty name.
         */
        private fun onNextBgvClicked(
            activity: MainActivity,
            currentActiveFilename: Ref.ObjectRef<String>,
            tvCurrentActiveBgv: TextView,
            adapter: Ref.ObjectRef<BgvAdapter?>,
            officialCatalog: List<BgvItem>,
            bgvDir: File,
            it: View
        ) {
            // The same call the long-press on the background button uses.
            val nextFile = activity.bgManager.nextBackground()
            // Written into the Ref passed in by the caller.
            currentActiveFilename.element = nextFile?.name ?: ""
            tvCurrentActiveBgv.text = currentActiveFilename.element
            adapter.element?.updateList(buildMergedList(officialCatalog, bgvDir), currentActiveFilename.element)
            activity.sfx.playBeep(880, 40)
            Toast.makeText(activity, "Nalipat sa: ${currentActiveFilename.element}", Toast.LENGTH_SHORT).show()
        }

        /**
         * Prepares the refresh that should run after an import, then opens the system picker
         * filtered to video MIME types.
         */
        private fun onImportCustomBgvClicked(
            activity: MainActivity,
            tvCurrentActiveBgv: TextView,
            adapter: Ref.ObjectRef<BgvAdapter?>,
            btnFilterCustom: TextView,
            officialCatalog: List<BgvItem>,
            bgvDir: File,
            tvBgvSummary: TextView,
            targetDir: File,
            filterButtons: List<TextView>,
            it: View
        ) {
            // Set before the picker opens, so it is already in place when the result comes back.
            activity.onCustomVideoImportedCallback = {
                val reloadedList = buildMergedList(officialCatalog, bgvDir)
                val currentStr = activity.bgManager.getCurrentVideoFile()?.name ?: ""
                tvCurrentActiveBgv.text = currentStr
                adapter.element?.updateList(reloadedList, currentStr)
                updateSummary(tvBgvSummary, bgvDir, targetDir, reloadedList)
                setFilterActive(filterButtons, adapter, btnFilterCustom, "Custom")
            }
            // A companion object can use private members of its enclosing class, which is how it
            // reaches pickCustomBgvLauncher.
            activity.pickCustomBgvLauncher.launch("video/*")
        }
    }

    /**
     * Full songbook dialog. Closures over local vars keep the category, filters, query, letter and
     * paging, and one loader lambda handles every category, first pages and load-more alike.
     * Artists, genres and history use separate adapters, and a scroll listener pages only the song
     * adapter.
     */
    private fun showSongbookDialog() {
        // Custom content with the title bar removed.
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(com.selrovo.app.R.layout.dialog_songbook)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // registerDialog at the end sets the layout again, so the final width is the smaller of
        // 94% and 720 dp and the height wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), (resources.displayMetrics.heightPixels * 0.92).toInt())

        val tvSongbookTitle = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.tvSongbookTitle)
        val tvSongCount = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.tvSongCount)
        val btnFilterDropdown = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.btnSongFilterDropdown)
        val etSearch = dialog.findViewById<android.widget.EditText>(com.selrovo.app.R.id.etSongSearch)
        val btnClear = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.btnClearSearch)
        val btnClose = dialog.findViewById<android.widget.Button>(com.selrovo.app.R.id.btnCloseSongbook)
        val rvSongs = dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(com.selrovo.app.R.id.rvSongList)
        val tvLoadingMore = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.tvLoadingMore)
        val layoutLetters = dialog.findViewById<android.widget.LinearLayout>(com.selrovo.app.R.id.layoutLetterFilters)

        // The scroll listener below casts to LinearLayoutManager, so this must stay linear.
        rvSongs.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)

        // Filtered Songbook parameters
        var currentCategory = "all" // 'all', 'favorites', 'mtv', 'ktv', 'history', 'artists', 'genres', 'karaoke'
        // Closures capture these vars by reference, so each lambda below sees the latest value.
        var activeArtistFilter: String? = null
        var activeGenreFilter: String? = null
        var currentQuery = ""
        var currentLetter: String? = null // "ALL", "#", "A", "B", ...
        // The number of rows loaded so far, which is where the next page starts.
        var currentOffset = 0
        // A full page is 100 rows; a shorter page sets hasMore false.
        val pageSize = 100
        // Blocks a second load-more while one is running.
        var isLoadingMore = false
        // Starts true. Folder and history views set it false so the scroll listener stops.
        var hasMore = true
        var totalDbSongs = 48000

        // Adapters
        lateinit var songAdapter: com.selrovo.app.ui.SongAdapter
        // lateinit lets the song adapter's own download callback refer to songAdapter before it is
        // assigned.
        lateinit var folderAdapter: com.selrovo.app.ui.FolderAdapter
        lateinit var historyAdapter: com.selrovo.app.ui.HistoryAdapter

        // Song list adapter
        songAdapter = com.selrovo.app.ui.SongAdapter(
            emptyList(),
            onReserveClick = { song ->
                com.selrovo.app.data.SongQueueManager.reserve(song)
                sfx.playBeep(880, 50)
                android.widget.Toast.makeText(this, "Nai-reserve: #${song.codeFormatted} ${song.title}", android.widget.Toast.LENGTH_SHORT).show()
            },
            onPlayClick = { song ->
                playSong(song)
                dialog.dismiss()
            },
            isDownloaded = { song -> this@MainActivity.isSongDownloaded(song) },
            onDownloadClick = { song ->
                downloadSongOffline(song) { success ->
                    songAdapter.notifyDataSetChanged()
                }
            }
        )

        // Helper for querying and rebinding adapter rows
        val loadSongbookQuery = { query: String, letter: String?, category: String?, isLoadMore: Boolean ->
            if (isLoadMore && isLoadingMore) {
            } else {
                // Whitespace is removed only to test for a blank query ("  " counts as blank); the
                // database calls get the raw query.
                val qNorm = query.lowercase().replace("\\s+".toRegex(), "")
                // Load-more continues from the rows already shown; a fresh load starts at 0.
                val offsetToLoad = if (isLoadMore) currentOffset else 0
                
                // The footer only shows for load-more; fresh loads replace the list silently.
                if (isLoadMore) {
                    isLoadingMore = true
                    tvLoadingMore.text = "Naglo-load pa..."
                    tvLoadingMore.visibility = android.view.View.VISIBLE
                }

                // A coroutine per request; nothing cancels an earlier one, so the last to finish
                // is the one displayed.
                lifecycleScope.launch {
                    // Each branch returns a page of songs and sets the title, or exits early.
                    val results = when (category) {
                        "favorites" -> {
                            // Favourites page by pageSize from the same offset.
                            val list = db.getFavoriteSongs(pageSize, offsetToLoad)
                            tvSongbookTitle.text = "❤️ Mga Paborito"
                            list
                        }
                        "artists" -> {
                            // A chosen artist filters by that artist; without one, a typed query
                            // searches; with neither there is nothing to list.
                            if (activeArtistFilter != null) {
                                val list = db.getSongsByArtist(activeArtistFilter!!, pageSize, offsetToLoad)
                                tvSongbookTitle.text = "Kanta ng: $activeArtistFilter"
                                list
                            } else if (!qNorm.isBlank()) {
                                // Fallback to standard search text box query if not passing filters
                                val list = if (isLoadMore) {
                                    // Load-more passes pageSize and the offset; the first page
                                    // below uses searchSongs's own default limit.
                                    db.searchSongs(query, pageSize, offsetToLoad)
                                } else {
                                    // The first page comes from the query's default limit.
                                    db.searchSongs(query)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            } else {
                                // hasMore false stops further scroll loads for this empty state.
                                hasMore = false
                                if (isLoadMore) {
                                    isLoadingMore = false
                                    tvLoadingMore.text = "Lahat ng kanta ay ipinakita na"
                                }
                                // Leaves the coroutine before the adapter update, so the list
                                // keeps its previous rows.
                                return@launch
                            }
                        }
                        "genres" -> {
                            if (activeGenreFilter != null) {
                                val list = db.getSongsByGenre(activeGenreFilter!!, pageSize, offsetToLoad)
                                tvSongbookTitle.text = "Kategorya / Genre: $activeGenreFilter"
                                list
                            } else if (!qNorm.isBlank()) {
                                val list = if (isLoadMore) {
                                    db.searchSongs(query, pageSize, offsetToLoad)
                                } else {
                                    db.searchSongs(query)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            } else {
                                hasMore = false
                                if (isLoadMore) {
                                    isLoadingMore = false
                                    tvLoadingMore.text = "Lahat ng kanta ay ipinakita na"
                                }
                                return@launch
                            }
                        }
                        "mtv" -> {
                            // A blank query lists MTV rows only. A typed query searches every
                            // type, not just MTV.
                            if (qNorm.isBlank()) {
                                val list = db.searchSongs("", pageSize, offsetToLoad, "mtv")
                                tvSongbookTitle.text = "🎬 MTV Videos"
                                list
                            } else {
                                // The category is not passed here, so results can include
                                // non-video songs.
                                val list = if (isLoadMore) {
                                    db.searchSongs(query, pageSize, offsetToLoad)
                                } else {
                                    db.searchSongs(query)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            }
                        }
                        "ktv" -> {
                            // KTV follows the same rule as MTV.
                            if (qNorm.isBlank()) {
                                val list = db.searchSongs("", pageSize, offsetToLoad, "ktv")
                                tvSongbookTitle.text = "🎤 KTV Videos"
                                list
                            } else {
                                val list = if (isLoadMore) {
                                    db.searchSongs(query, pageSize, offsetToLoad)
                                } else {
                                    db.searchSongs(query)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            }
                        }
                        "karaoke" -> {
                            if (qNorm.isBlank()) {
                                // The "karaoke" category reads the rows that are not video files.
                                val list = db.searchSongs("", pageSize, offsetToLoad, "karaoke")
                                tvSongbookTitle.text = "🎤 Karaoke Songs"
                                list
                            } else {
                                val list = if (isLoadMore) {
                                    db.searchSongs(query, pageSize, offsetToLoad)
                                } else {
                                    db.searchSongs(query)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            }
                        }
                        else -> {
                            // "all" or custom letter selection
                            val list = if (letter == "#") {
                                // '#' is passed as the letter, for songs not starting with A–Z.
                                if (isLoadMore) {
                                    // Load-more for a letter uses pageSize at the current offset.
                                    db.getSongsByLetter('#', pageSize, offsetToLoad)
                                } else {
                                    // The first page of a letter or "#" listing comes from the
                                    // query's default page of 100 rows. Only load-more calls pass
                                    // pageSize and the offset.
                                    db.getSongsByLetter('#')
                                }
                            } else if (letter != null && letter != "ALL") {
                                // Letter labels are single characters, so [0] is the letter.
                                if (isLoadMore) {
                                    // The same paging as the '#' case.
                                    db.getSongsByLetter(letter[0], pageSize, offsetToLoad)
                                } else {
                                    db.getSongsByLetter(letter[0])
                                }
                            } else if (qNorm.isNotBlank()) {
                                val list = if (isLoadMore) {
                                    db.searchSongs(query, pageSize, offsetToLoad)
                                } else {
                                    db.searchSongs(query)
                                }
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                                list
                            } else {
                                // Nothing typed and no letter: the plain listing of all songs.
                                if (isLoadMore) {
                                    // Later pages are 100 rows at the current offset.
                                    db.searchSongs("", pageSize, offsetToLoad)
                                } else {
                                    // The first page asks for up to 3000 rows.
                                    db.searchSongs("", 3000, 0)
                                }
                            }
                            
                            // Titles follow the same order of precedence as the query: letter
                            // first, then blank "all", then search.
                            if (letter == "#") {
                                tvSongbookTitle.text = "Kanta na Nagsisimula sa '#'"
                            } else if (letter != null && letter != "ALL") {
                                tvSongbookTitle.text = "Kanta na Nagsisimula sa '$letter'"
                            } else if (qNorm.isBlank() && category == "all") {
                                tvSongbookTitle.text = "📖 Lahat ng Kanta (All)"
                            } else if (qNorm.isNotBlank() && category == "all") {
                                tvSongbookTitle.text = "Resulta ng Paghahanap: '$query'"
                            }
                            list
                        }
                    }

                    // Clear Adapters list structure and rebind as clean standard listing
                    rvSongs.adapter = songAdapter
                    // Load-more appends; anything else replaces the rows.
                    if (isLoadMore) {
                        // Appended after the rows already shown.
                        songAdapter.appendData(results)
                        // The offset grows by the rows received, so the next page starts after
                        // them.
                        currentOffset += results.size
                        // Only a full page means more may exist: 100 rows keeps paging on, while
                        // 37 stops it.
                        hasMore = results.size == pageSize
                        isLoadingMore = false
                        // When paging ends, the footer stays visible showing the all-loaded text.
                        tvLoadingMore.visibility = if (hasMore) android.view.View.GONE else android.view.View.VISIBLE
                        if (!hasMore) {
                            tvLoadingMore.text = "Lahat ng kanta ay ipinakita na"
                        }
                    } else {
                        // Replaces the whole list.
                        songAdapter.updateData(results)
                        // The offset restarts at the number of rows now shown.
                        currentOffset = results.size
                        hasMore = results.size == pageSize
                        isLoadingMore = false
                        tvLoadingMore.visibility = if (hasMore) android.view.View.GONE else android.view.View.VISIBLE
                    }

                    // The count line shows the full match count, not just the rows on screen.
                    val countQuery = if (activeArtistFilter != null) {
                        // Counted by fetching every matching row with an Int.MAX_VALUE limit and
                        // taking the size.
                        db.getSongsByArtist(activeArtistFilter!!, Int.MAX_VALUE).size
                    } else if (activeGenreFilter != null) {
                        db.getSongsByGenre(activeGenreFilter!!, Int.MAX_VALUE).size
                    } else if (category == "favorites") {
                        // Favourites have their own count query.
                        db.getFavoriteCount()
                    } else if (qNorm.isNotBlank() || category == "mtv" || category == "ktv" || category == "karaoke") {
                        // Search and type categories count by fetching every match and taking its
                        // size.
                        db.searchSongs(query, Int.MAX_VALUE).size
                    } else {
                        db.getTotalSongCount()
                    }
                    // Written after the list, so the count can appear a moment after the rows.
                    tvSongCount.text = "$countQuery kantang nahanap"
                }
            }
        }

        // History adapter
        historyAdapter = com.selrovo.app.ui.HistoryAdapter(
            emptyList(),
            onReserveClick = { hItem ->
                lifecycleScope.launch {
                    // History keeps codes only; the song is fetched again so reserving uses
                    // current catalog data.
                    val song = db.getSongByCode(hItem.code)
                    if (song != null) {
                        com.selrovo.app.data.SongQueueManager.reserve(song)
                        sfx.playBeep(880, 50)
                        android.widget.Toast.makeText(this@MainActivity, "Nai-reserve: #${song.codeFormatted} ${song.title}", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        // A code no longer in the database only shows a toast.
                        android.widget.Toast.makeText(this@MainActivity, "Hindi nahanap sa database ang kantang ito.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onPlayClick = { hItem ->
                lifecycleScope.launch {
                    // Looked up the same way as for reserve.
                    val song = db.getSongByCode(hItem.code)
                    if (song != null) {
                        playSong(song)
                        sfx.playBeep(880, 50)
                        // The dialog closes once the song is playing.
                        dialog.dismiss()
                    } else {
                        android.widget.Toast.makeText(this@MainActivity, "Hindi nahanap sa database ang kantang ito.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        // Folder/Artist/Genre adapter: picking a folder filters the song list by it
        folderAdapter = com.selrovo.app.ui.FolderAdapter(emptyList()) { folder ->
            if (currentCategory == "artists") {
                // The current category decides which filter a folder click sets; the other filter
                // is cleared.
                activeArtistFilter = folder.title
                activeGenreFilter = null
            } else {
                // Any category other than artists is treated as genres.
                activeArtistFilter = null
                activeGenreFilter = folder.title
            }
            // The dropdown shows the chosen folder name.
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
            // A fresh, non-appending load with the folder filter applied.
            loadSongbookQuery(currentQuery, currentLetter, currentCategory, false)
        }
        // The song list is attached first, before the initial load finishes.
        rvSongs.adapter = songAdapter

        // Folder display for Artists, Genres, History
        val showFolders = { type: String ->
            currentCategory = type
            activeArtistFilter = null
            activeGenreFilter = null
            
            lifecycleScope.launch {
                // History shows the latest 100 entries in the history adapter, with the full
                // history count.
                if (type == "history") {
                    // 100 rows from offset 0; history gets no load-more.
                    val list = db.getSongHistory(100, 0)
                    historyAdapter.updateData(list)
                    rvSongs.adapter = historyAdapter
                    tvSongbookTitle.text = "📜 Kasaysayan ng Kaninyong Pagkanta"
                    val count = db.getHistoryCount()
                    tvSongCount.text = "$count kantang nahanap"
                } else {
                    val list = if (type == "artists") {
                        // Every artist group is fetched, sorted by song count from high to low,
                        // and the top 50 kept.
                        db.getArtistsGrouped(limit = Int.MAX_VALUE).sortedByDescending { it.second }.take(50)
                    } else {
                        // Genres keep the first 50 in the order the database returns them.
                        db.getGenresGrouped().take(50)
                    }
                    // Each folder's subtitle is its song count, for example "42 na kanta".
                    val folders = list.map { com.selrovo.app.ui.FolderItem(it.first, "${it.second} na kanta") }
                    folderAdapter.updateData(folders)
                    rvSongs.adapter = folderAdapter
                    tvSongbookTitle.text = if (type == "artists") "🎙️ Popular Artists & Singers" else "🎸 Musical Genres & Categories"
                    
                    // The total counts all groups, not only the 50 shown.
                    val total = if (type == "artists") {
                        db.getArtistsGrouped(limit = Int.MAX_VALUE).size
                    } else {
                        db.getGenresGrouped().size
                    }
                    // Labelled as categories, because folders are listed rather than songs.
                    tvSongCount.text = "$total categories found"
                }

                // Folder and history lists never page; the scroll listener also skips these
                // adapters.
                hasMore = false
                tvLoadingMore.visibility = android.view.View.GONE
            }
        }

        // Switches to a plain song category: it resets filters, query, letter and paging, loads
        // the first page, then shows that category's total.
        val loadRegularSongs = { type: String ->
            currentCategory = type
            activeArtistFilter = null
            activeGenreFilter = null
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
            currentQuery = ""
            currentLetter = null
            currentOffset = 0
            hasMore = true
            rvSongs.adapter = songAdapter

            lifecycleScope.launch {
                // Every type loads 100 rows from offset 0; type categories pass their filter to
                // searchSongs.
                val songs = when (type) {
                    "favorites" -> {
                        val list = db.getFavoriteSongs(pageSize, 0)
                        tvSongbookTitle.text = "❤️ Mga Paborito"
                        list
                    }
                    "mtv" -> {
                        val list = db.searchSongs("", pageSize, 0, "mtv")
                        tvSongbookTitle.text = "🎬 MTV Videos"
                        list
                    }
                    "ktv" -> {
                        val list = db.searchSongs("", pageSize, 0, "ktv")
                        tvSongbookTitle.text = "🎤 KTV Videos"
                        list
                    }
                    "karaoke" -> {
                        val list = db.searchSongs("", pageSize, 0, "karaoke")
                        tvSongbookTitle.text = "🎤 Karaoke Songs"
                        list
                    }
                    else -> {
                        val list = db.searchSongs("", pageSize, 0)
                        tvSongbookTitle.text = "📖 Lahat ng Kanta (All)"
                        list
                    }
                }
                // Replaces the list, so rows from a previous category never mix with these.
                songAdapter.updateData(songs)
                currentOffset = songs.size
                // A full first page lets the scroll listener fetch more.
                hasMore = songs.size == pageSize
                tvLoadingMore.visibility = android.view.View.GONE

                // Count
                val count = when (type) {
                    "favorites" -> db.getFavoriteCount()
                    "mtv" -> db.getTotalSongCount("mtv")
                    "ktv" -> db.getTotalSongCount("ktv")
                    "karaoke" -> db.getTotalSongCount("karaoke")
                    else -> db.getTotalSongCount()
                }
                // Shows the category's total in the database, not the rows loaded.
                tvSongCount.text = "$count kantang nahanap"
            }
        }

        // Dropdown selector logic
        val btnFilterDropdownListener = android.view.View.OnClickListener { v ->
            val popup = androidx.appcompat.widget.PopupMenu(this, v)
            // Item ids drive the click handler, and KTV has id 10 while sitting fifth in the menu,
            // so the ids do not follow the menu order.
            popup.menu.add(0, 1, 0, "📖 Lahat ng Kanta (All)")
            popup.menu.add(0, 2, 1, "❤️ Mga Paborito (Favorites)")
            popup.menu.add(0, 3, 2, "📜 Kasaysayan (Singing History)")
            popup.menu.add(0, 4, 3, "🎤 Karaoke Songs")
            popup.menu.add(0, 5, 4, "🎬 MTV Videos")
            popup.menu.add(0, 10, 5, "🎤 KTV Videos")
            popup.menu.add(0, 6, 6, "🎙️ Filter by Artist / Singer")
            popup.menu.add(0, 7, 7, "🎸 Filter by Genre / Category")
            popup.menu.add(0, 8, 8, "📺 Live Online TV")
            popup.menu.add(0, 9, 9, "🎬 Cinema & Movies (TMDB)")

            // The click handler switches on itemId.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> loadRegularSongs("all")
                    2 -> loadRegularSongs("favorites")
                    // showFolders sets the category, so the label is updated after it.
                    3 -> {
                        showFolders("history")
                        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
                    }
                    4 -> loadRegularSongs("karaoke")
                    5 -> loadRegularSongs("mtv")
                    10 -> loadRegularSongs("ktv")
                    6 -> {
                        showFolders("artists")
                        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
                    }
                    7 -> {
                        showFolders("genres")
                        updateDropdownButtonLabel(btnFilterDropdown, currentCategory, activeArtistFilter, activeGenreFilter)
                    }
                    // The songbook closes when leaving for Live TV.
                    8 -> {
                        this@MainActivity.showLiveTvDialog()
                        dialog.dismiss()
                    }
                    // Starts the cinema screen and closes the songbook.
                    9 -> {
                        this@MainActivity.startActivity(Intent(this@MainActivity, CinemaActivity::class.java))
                        dialog.dismiss()
                    }
                }
                // Every click, including unknown ids, is reported as handled.
                true
            }
            popup.show()
        }
        
        // Attached once; the popup is rebuilt on every tap.
        btnFilterDropdown.setOnClickListener(btnFilterDropdownListener)

        // Initialize songbook list
        lifecycleScope.launch {
            // The first load is the "all" listing with no letter or query.
            loadSongbookQuery("", null, "all", false)
        }

        // Load more functionality with scroll listener
        rvSongs.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            // Loads the next page when the user scrolls down to the last row of the song list.
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val adapter = recyclerView.adapter
                // Folder and history lists are never paged; a null adapter is ignored too.
                if (adapter == null || adapter === folderAdapter || adapter === historyAdapter) return

                // The cast relies on the LinearLayoutManager set above.
                val layoutManager = recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Only downward scrolls, with no load running and more pages expected, can trigger
                // a load.
                if (!isLoadingMore && hasMore && dy > 0) {
                    // With 10 rows visible from position 90 of 100, 10 + 90 ≥ 100 loads the next
                    // page. findFirstVisibleItemPosition returns -1 (NO_POSITION) when nothing is
                    // laid out, which the second test excludes.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount &&
                        pastVisibleItems >= 0) {
                        // Load the next page of the current listing
                        loadSongbookQuery(currentQuery, currentLetter, currentCategory, true)
                    }
                }
            }
        })

        // Setup Alphabet Shortcuts
        val alphabet = listOf("ALL", "#") + ('A'..'Z').map { it.toString() }
        // Cleared so reopening the dialog does not double the letter row.
        layoutLetters.removeAllViews()
        
        // Tracks the highlighted letter button across taps.
        var selectedLetterBtn: android.widget.TextView? = null

        // 28 buttons, in the same order as the inline panel: ALL, #, A–Z.
        alphabet.forEach { letter ->
            val letterBtn = android.widget.TextView(this).apply {
                text = letter
                textSize = 12f
                setTextColor(android.graphics.Color.parseColor("#94A3B8"))
                // Raw pixels, slightly larger than the inline panel's buttons.
                setPadding(24, 10, 24, 10)
                gravity = android.view.Gravity.CENTER
                
                // Set style
                val drawableRes = if (letter == "ALL") com.selrovo.app.R.drawable.bg_badge_gold else com.selrovo.app.R.drawable.bg_hud_glass
                // ALL starts gold; the others start with the glass style.
                setBackgroundResource(drawableRes)
                
                if (letter == "ALL") {
                    setTextColor(android.graphics.Color.BLACK)
                    // ALL is recorded as selected so the first tap can un-highlight it.
                    selectedLetterBtn = this
                }

                // Moves the highlight, clears the search and loads songs for this letter from
                // offset 0.
                setOnClickListener {
                    // Update styles
                    selectedLetterBtn?.apply {
                        setBackgroundResource(com.selrovo.app.R.drawable.bg_hud_glass)
                        setTextColor(android.graphics.Color.parseColor("#94A3B8"))
                    }

                    // Inside apply, this refers to the tapped button.
                    setBackgroundResource(com.selrovo.app.R.drawable.bg_badge_gold)
                    setTextColor(android.graphics.Color.BLACK)
                    // Remembered for the next tap.
                    selectedLetterBtn = this

                    // Filter list
                    etSearch.setText("") // Clear search bar
                    // Set after the box is cleared, because clearing it can run the search
                    // watcher, which resets the query and letter.
                    currentQuery = ""
                    // Assigned after setText for the same reason, so the watcher's reset of
                    // currentLetter does not wipe the letter.
                    currentLetter = letter
                    currentOffset = 0
                    hasMore = true
                    
                    // A fresh, non-appending load for the chosen letter in the current category.
                    loadSongbookQuery("", currentLetter, currentCategory, false)
                }
            }
            
            val params = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Raw pixels between letter buttons.
                marginEnd = 10
            }
            layoutLetters.addView(letterBtn, params)
        }

        // Search box listener
        val searchWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit triggers a fresh load, with no delay; the coroutine that finishes last
            // decides what is shown.
            override fun afterTextChanged(s: android.text.Editable?) {
                val txt = s?.toString()?.trim() ?: ""
                // The clear button only shows while there is text.
                val visibility = if (txt.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                btnClear.visibility = visibility
                
                // Typing replaces any letter filter.
                currentQuery = txt
                currentLetter = null
                currentOffset = 0
                hasMore = true

                // A fresh search in the current category with no letter.
                loadSongbookQuery(txt, null, currentCategory, false)
            }
        }
        etSearch.addTextChangedListener(searchWatcher)

        // Clearing the text goes through the watcher, which reloads the unfiltered listing.
        btnClear.setOnClickListener {
            etSearch.setText("")
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // Manual rescan for new songs
        val btnRescan = dialog.findViewById<android.widget.TextView>(com.selrovo.app.R.id.btnRescanSongs)
        // findViewById returns null when the layout lacks this view; the safe call then skips the
        // rescan feature.
        btnRescan?.setOnClickListener {
            android.widget.Toast.makeText(this, "🔄 Isina-scan ang mga bagong upload na kanta...", android.widget.Toast.LENGTH_SHORT).show()
            // The completion lambda refreshes whatever view is current once syncing ends.
            this@MainActivity.checkAndSyncSongsInBackground {
                // runOnUiThread keeps the view work on the main thread whichever thread invokes
                // the callback.
                runOnUiThread {
                    // Refresh current category list
                    if (currentCategory == "history" ||
                        (currentCategory == "artists" && activeArtistFilter == null) ||
                        (currentCategory == "genres" && activeGenreFilter == null)) {
                        // Folder and history views are rebuilt with showFolders, which clears both
                        // folder filters.
                        showFolders(currentCategory)
                    } else {
                        // Song views reload from the start with the current query, letter and
                        // category.
                        loadSongbookQuery(currentQuery, currentLetter, currentCategory, false)
                    }
                    android.widget.Toast.makeText(this@MainActivity, "✅ Naitala na ang mga bagong kanta!", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Capped at 720 dp wide, the widest of the dialogs.
        registerDialog(dialog, 720)
        dialog.show()
    }

    
    /**
     * Songbook version of the dropdown label: the same mapping as the inline panel's, but the
     * category and filters are passed as plain values rather than Refs.
     */
    private fun updateDropdownButtonLabel(
        btnFilterDropdown: android.widget.TextView,
        currentCategory: String,
        activeArtistFilter: String?,
        activeGenreFilter: String?
    ) {
        // Unknown categories and "all" share the else label.
        val label = when (currentCategory) {
            "karaoke" -> "🎤 Karaoke ▾"
            "mtv" -> "🎬 MTV ▾"
            "ktv" -> "🎤 KTV ▾"
            "favorites" -> "❤️ Favorites ▾"
            "history" -> "📜 History ▾"
            "artists" -> {
                if (activeArtistFilter != null) {
                    "🎙️ $activeArtistFilter ▾"
                } else {
                    "🎙️ Artists ▾"
                }
            }
            "genres" -> {
                if (activeGenreFilter != null) {
                    "🎸 $activeGenreFilter ▾"
                } else {
                    "🎸 Genres ▾"
                }
            }
            else -> "📖 Lahat ▾"
        }
        // The label is assigned once, after the when.
        btnFilterDropdown.text = label
    }

    /**
     * Writes a title with the database total and a count line, both from Ref state. The count
     * line's wording depends, in order of priority, on favourites, an artist filter, a genre
     * filter, a query, a letter, or none of these.
     */
    fun updateCountHeader(
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentCategory: Ref.ObjectRef<String>,
        tvSongbookTitle: TextView,
        totalDbSongs: Ref.IntRef,
        tvSongCount: TextView,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>
    ) {
        // Counts the rows currently in the adapter, not database matches.
        val loaded = songAdapter.element.itemCount
        // Unlisted categories such as "all" or "history" read as SONGS.
        val categoryLabel = when (currentCategory.element) {
            "karaoke" -> "KARAOKE"
            "mtv" -> "MTV VIDEO"
            "ktv" -> "KTV VIDEO"
            "artists" -> "ARTISTS"
            "genres" -> "GENRES"
            "favorites" -> "FAVORITES"
            else -> "SONGS"
        }

        // The total comes from totalDbSongs, for example "DIGITAL SONG BOOK (48000 SONGS)".
        val title = "DIGITAL SONG BOOK (${totalDbSongs.element} $categoryLabel)"
        tvSongbookTitle.text = title

        // The first true branch wins, so favourites ignore any active query or letter.
        val countInfo = when {
            currentCategory.element == "favorites" ->
                "Inililista ang $loaded na paborito mong kanta"
            activeArtistFilter.element != null ->
                "Ipinapakita ang mga kanta ni ${activeArtistFilter.element}"
            activeGenreFilter.element != null ->
                "Ipinapakita ang mga kanta sa kategoryang ${activeGenreFilter.element}"
            currentQuery.element.isNotEmpty() ->
                "⚡ Instant Suggestions: Nahanap ang $loaded $categoryLabel para sa \"${currentQuery.element}\""
            currentLetter.element != null ->
                "Letra: '${currentLetter.element}' • Ipinapakita: $loaded $categoryLabel"
            else ->
                "Ipinapakita: $loaded sa kabuuang ${totalDbSongs.element} na mga $categoryLabel (I-scroll pababa para sa higit pa)"
        }
        // With query "ikaw" and 12 rows, the line reports 12 SONGS found for "ikaw".
        tvSongCount.text = countInfo
    }

    /**
     * Ref-based loader. History loads into the history adapter. Artists or genres with no folder
     * chosen load the folder list. Every other case pages songs with the same reset and guard
     * rules as the inline loader.
     */
    fun loadSongs(
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activity: MainActivity,
        activeArtistFilter: Ref.ObjectRef<String?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef,
        reset: Boolean = false
    ) {
        // History bypasses paging and returns at once.
        if (currentCategory.element == "history") {
            rvSongs.adapter = historyAdapter.element
            activity.lifecycleScope.launch {
                activity.loadHistoryTask(historyAdapter, tvSongbookTitle, tvSongCount, tvLoadingMore)
            }
            return
        }

        // Without a chosen artist, the artist folders are listed instead of songs.
        if (currentCategory.element == "artists" && activeArtistFilter.element == null) {
            rvSongs.adapter = folderAdapter.element
            activity.lifecycleScope.launch {
                activity.loadArtistsTask(currentQuery, currentLetter, folderAdapter, tvSongbookTitle, tvSongCount, tvLoadingMore)
            }
            return
        }
        // Genres are handled the same way as artists.
        if (currentCategory.element == "genres" && activeGenreFilter.element == null) {
            rvSongs.adapter = folderAdapter.element
            activity.lifecycleScope.launch {
                activity.loadGenresTask(folderAdapter, tvSongbookTitle, tvSongCount, tvLoadingMore)
            }
            return
        }

        // Default mode: show songs
        rvSongs.adapter = songAdapter.element

        // A reset empties the list and clears all three paging flags before loading.
        if (reset) {
            currentOffset.element = 0
            hasMore.element = true
            isLoadingMore.element = false
            // Emptied before the new page arrives, so old rows do not sit under the new filter.
            songAdapter.element.updateData(emptyList())
        }

        // After a reset this passes; otherwise an in-flight load or exhausted paging ends the
        // call.
        if (isLoadingMore.element || !hasMore.element) return

        // Set before launching, so a second call arriving before the coroutine starts is turned
        // away.
        isLoadingMore.element = true
        tvLoadingMore.visibility = View.VISIBLE
        // loadSongBatch receives the same Refs and fills the adapter from the offset.
        activity.lifecycleScope.launch {
            loadSongBatch(currentCategory, activity, PAGE_SIZE, currentOffset, activeArtistFilter, activeGenreFilter, currentQuery, currentLetter, reset, songAdapter, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, totalDbSongs, tvSongCount)
        }
    }

    /**
     * Applies a folder click by its type: "artist" sets the artist filter, "genre" sets the genre
     * filter, and other types do nothing. Either way the list reloads from offset 0 and the label
     * shows the folder name.
     */
    private fun onFolderSelected(
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        btnFilterDropdown: TextView,
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activity: MainActivity,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef,
        folder: FolderItem
    ) {
        // Only the artist filter is set; the genre filter keeps whatever value it had.
        if (folder.type == "artist") {
            activeArtistFilter.element = folder.title
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory.element, activeArtistFilter.element, activeGenreFilter.element)
            loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        } else if (folder.type == "genre") {
            // Only the genre filter is set here.
            activeGenreFilter.element = folder.title
            updateDropdownButtonLabel(btnFilterDropdown, currentCategory.element, activeArtistFilter.element, activeGenreFilter.element)
            loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        }
    }

    /**
     * Resets both folder filters, sets the category and label, and reloads from offset 0.
     */
    private fun switchCategory(
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentCategory: Ref.ObjectRef<String>,
        activity: MainActivity,
        btnFilterDropdown: TextView,
        totalDbSongs: Ref.IntRef,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        category: String
    ) {
        // Both filters are cleared, so a new category never inherits a folder choice.
        activeArtistFilter.element = null
        activeGenreFilter.element = null
        currentCategory.element = category
        updateDropdownButtonLabel(btnFilterDropdown, currentCategory.element, activeArtistFilter.element, activeGenreFilter.element)

        // loadSongs launches its own coroutine for the actual load.
        activity.lifecycleScope.launch {
            loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        }
    }

    /**
     * Menu handler for the Ref-based songbook flow. Ids 1–7 and 10 switch category, 8 opens Live
     * TV, 9 opens cinema; the last two dismiss the dialog first. Always returns true.
     */
    private fun onMenuItemSelected(
        dialog: Dialog,
        activity: MainActivity,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentCategory: Ref.ObjectRef<String>,
        btnFilterDropdown: TextView,
        totalDbSongs: Ref.IntRef,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        menuItem: MenuItem
    ): Boolean {
        // These ids match the numbers used by the songbook popup: 1 all, 2 favorites, 3 history, 4
        // karaoke, 5 mtv, 6 artists, 7 genres, 10 ktv.
        when (menuItem.itemId) {
            1 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "all")
            2 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "favorites")
            3 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "history")
            4 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "karaoke")
            5 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "mtv")
            6 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "artists")
            7 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "genres")
            // The dialog is dismissed before Live TV opens, so the open-dialog count drops before
            // registerDialog raises it again.
            8 -> {
                dialog.dismiss()
                activity.showLiveTvDialog()
            }
            9 -> {
                dialog.dismiss()
                activity.startActivity(Intent(activity, CinemaActivity::class.java))
            }
            // KTV keeps id 10, matching the popup.
            10 -> switchCategory(activeArtistFilter, activeGenreFilter, currentCategory, activity, btnFilterDropdown, totalDbSongs, rvSongs, historyAdapter, folderAdapter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, category = "ktv")
        }
        return true
    }

    /**
     * Ref-based letter handler. It moves the gold highlight, clears the search, maps "ALL" to null
     * and any other tag to its first character, then reloads from offset 0.
     */
    private fun onLetterSelected(
        selectedLetterBtn: Ref.ObjectRef<TextView?>,
        letterButton: TextView,
        etSearch: EditText,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        tag: String,
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activity: MainActivity,
        activeArtistFilter: Ref.ObjectRef<String?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef,
        view: View
    ) {
        // The previous button returns to the unselected style.
        selectedLetterBtn.element?.setBackgroundResource(R.drawable.bg_hud_glass)
        selectedLetterBtn.element?.setTextColor(Color.parseColor("#94A3B8"))
        letterButton.setBackgroundResource(R.drawable.bg_badge_gold)
        letterButton.setTextColor(Color.BLACK)
        selectedLetterBtn.element = letterButton
        // The box is cleared before the query and letter Refs are set.
        etSearch.setText("")
        currentQuery.element = ""
        // "#" becomes '#' through the same first-character rule as the letters.
        currentLetter.element = if (tag == "ALL") null else tag[0]
        // reset=true, so results start from the top.
        loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
    }

    /**
     * Reloads the current view from offset 0 after a scan and confirms with a toast.
     */
    private fun onScanFinished(
        activity: MainActivity,
        currentCategory: Ref.ObjectRef<String>,
        rvSongs: RecyclerView,
        historyAdapter: Ref.ObjectRef<HistoryAdapter?>,
        activeArtistFilter: Ref.ObjectRef<String?>,
        folderAdapter: Ref.ObjectRef<FolderAdapter>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        songAdapter: Ref.ObjectRef<SongAdapter>,
        currentOffset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        isLoadingMore: Ref.BooleanRef,
        tvLoadingMore: TextView,
        tvSongbookTitle: TextView,
        tvSongCount: TextView,
        currentQuery: Ref.ObjectRef<String>,
        currentLetter: Ref.ObjectRef<Char?>,
        PAGE_SIZE: Int,
        totalDbSongs: Ref.IntRef
    ) {
        // reset=true picks up songs added by the scan.
        loadSongs(currentCategory, rvSongs, historyAdapter, activity, activeArtistFilter, folderAdapter, activeGenreFilter, songAdapter, currentOffset, hasMore, isLoadingMore, tvLoadingMore, tvSongbookTitle, tvSongCount, currentQuery, currentLetter, PAGE_SIZE, totalDbSongs, reset = true)
        Toast.makeText(activity, "✅ Tapos na ang pag-scan ng kanta!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Modern and beautiful Keypad Dialog (Kiosk style)
     */
    private fun showKeypadDialog() {
        // A full-screen translucent theme lets the keypad float over the playback screen instead
        // of a dimmed box.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // The title feature is set before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_keypad)
        // The digit row is shown beneath the keypad so typed codes and the song preview stay
        // visible.
        showOsd() // Expand OSD panel at the same time

        // These window settings are applied again after show() below.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Without clearing DIM_BEHIND the screen behind the keypad would be darkened.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) // No more black screen darkening
            // LAYOUT_NO_LIMITS lets the window extend past the screen decorations.
            setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

        val layoutOverlay = dialog.findViewById<View>(R.id.layoutKeypadOverlay)
        // A tap on the transparent area around the keypad closes it.
        layoutOverlay?.setOnClickListener {
            dialog.dismiss()
        }

        val layoutRoot = dialog.findViewById<View>(R.id.layoutKeypadRoot)
        // The empty listener consumes clicks on the keypad itself, so they do not fall through to
        // the overlay and dismiss it.
        layoutRoot.setOnClickListener { /* intercept touches */ }

        // Found by id; the click handlers below assume the layout has them.
        val btn1stReserve = dialog.findViewById<Button>(R.id.btnKeypad1stReserve)
        val btnReserve = dialog.findViewById<Button>(R.id.btnKeypadReserve)
        val btnPlay = dialog.findViewById<Button>(R.id.btnKeypadPlay)
        val btnClose = dialog.findViewById<View>(R.id.btnCloseKeypad)
        
        // Docking bindings
        val btnDockLeft = dialog.findViewById<View>(R.id.btnDockLeft)
        val btnDockCenter = dialog.findViewById<View>(R.id.btnDockCenter)
        val btnDockRight = dialog.findViewById<View>(R.id.btnDockRight)
        val layoutHeader = dialog.findViewById<View>(R.id.layoutKeypadHeader)

        btnClose?.setOnClickListener { dialog.dismiss() }

        // Reset translation & Setup Docking & Dragging Listeners
        val metrics = resources.displayMetrics
        val density = metrics.density
        // The keypad's width in pixels, 280 dp: 560 px at density 2.0. The dock and drag bounds
        // use it.
        val keypadW = (280 * density).toInt()
        
        // The position is reset each time the dialog opens; the layout's own position is the right
        // dock.
        layoutRoot.translationX = 0f
        layoutRoot.translationY = 0f

        // Translation 0 is the layout position on the right.
        btnDockRight?.setOnClickListener {
            layoutRoot.animate().translationX(0f).setDuration(200).start()
        }
        // Moves the keypad to the left edge with a 32 dp margin.
        btnDockLeft?.setOnClickListener {
            // The root view's measured width, or the display width before the first layout pass.
            val sw = layoutRoot.rootView.width.takeIf { it > 0 } ?: metrics.widthPixels
            val margin = (32 * density).toInt()
            // With a width of 1920, a keypad of 560 and a margin of 64 at density 2.0, the target
            // is -(1920 - 560 - 64) = -1296 px.
            val targetTx = -(sw - keypadW - margin).toFloat()
            layoutRoot.animate().translationX(targetTx).setDuration(200).start()
        }
        // Centers the keypad, moved 16 dp to the right.
        btnDockCenter?.setOnClickListener {
            val sw = layoutRoot.rootView.width.takeIf { it > 0 } ?: metrics.widthPixels
            // For 1920 and 560 at density 2.0: -((1920 - 560) / 2 - 32) = -648 px.
            val targetTx = -((sw - keypadW) / 2f - (16 * density))
            layoutRoot.animate().translationX(targetTx).setDuration(200).start()
        }

        // Drag state shared between the down and move events of one gesture.
        var startX = 0f
        var startY = 0f
        var origTx = 0f
        var origTy = 0f
        // Dragging the header moves the keypad. DOWN records the starting translation and pointer
        // position; MOVE adds the pointer delta and clamps the result to the screen. Other actions
        // return false.
        layoutHeader?.setOnTouchListener { _, event ->
            when (event.action) {
                // Returning true on DOWN is needed to receive the MOVE events that follow.
                android.view.MotionEvent.ACTION_DOWN -> {
                    origTx = layoutRoot.translationX
                    origTy = layoutRoot.translationY
                    startX = event.rawX
                    startY = event.rawY
                    true
                }
                // rawX and rawY are screen coordinates, so the delta does not change as the view
                // itself moves.
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startX
                    val dy = event.rawY - startY
                    val sw = layoutRoot.rootView.width.takeIf { it > 0 } ?: metrics.widthPixels
                    val sh = layoutRoot.rootView.height.takeIf { it > 0 } ?: metrics.heightPixels
                    
                    // The horizontal range runs from near the left edge to 12 dp past the right
                    // dock.
                    val minTx = -(sw - keypadW - 12 * density)
                    val maxTx = 12 * density
                    // Vertical range: with a height of 1080 at density 2.0, minTy is -(1080 - 640)
                    // = -440 px and maxTy is 60 px.
                    val minTy = -(sh - 320 * density)
                    val maxTy = 30 * density
                    
                    // coerceIn keeps the keypad inside these bounds however far the finger moves.
                    val newTx = (origTx + dx).coerceIn(minTx, maxTx)
                    val newTy = (origTy + dy).coerceIn(minTy, maxTy)
                    
                    layoutRoot.translationX = newTx
                    layoutRoot.translationY = newTy
                    true
                }
                else -> false
            }
        }

        // Maps button ids to digit strings.
        val numButtons = mapOf(
            R.id.btnKey0 to "0", R.id.btnKey1 to "1", R.id.btnKey2 to "2",
            R.id.btnKey3 to "3", R.id.btnKey4 to "4", R.id.btnKey5 to "5",
            R.id.btnKey6 to "6", R.id.btnKey7 to "7", R.id.btnKey8 to "8", R.id.btnKey9 to "9"
        )

        // One listener per digit button.
        for ((id, key) in numButtons) {
            dialog.findViewById<Button>(id).setOnClickListener {
                // The same six-digit limit as the hardware keys; further taps are ignored.
                if (osdCode.length < 6) {
                    osdCode += key
                    // Speaks the digit like the hardware path.
                    key.toIntOrNull()?.let { sfx.playDigitVoice(it) }
                    showOsd()
                    updateOsdDisplay()
                }
            }
        }

        // Clears the whole code, with a low 400 Hz beep.
        dialog.findViewById<Button>(R.id.btnKeyClear).setOnClickListener {
            clearOsd()
            sfx.playBeep(400, 50)
        }

        // Removes the last digit, like the hardware DEL key.
        dialog.findViewById<Button>(R.id.btnKeyDel).setOnClickListener {
            if (osdCode.isNotEmpty()) {
                osdCode = osdCode.dropLast(1)
                sfx.playBeep(500, 40)
                updateOsdDisplay()
            }
        }

        // Each action button performs its action and then closes the keypad.
        btn1stReserve.setOnClickListener {
            firstReserveOsdSong()
            dialog.dismiss()
        }

        btnReserve.setOnClickListener {
            reserveOsdSong()
            dialog.dismiss()
        }

        // Plays the matched song, or looks up the code if the match has not arrived yet.
        btnPlay.setOnClickListener {
            playOsdSong()
            dialog.dismiss()
        }
        // Registered without a width cap, so the MATCH_PARENT layout stays.
        registerDialog(dialog)
        dialog.show()
        // Set again after show() so the shown window is full-screen, transparent and undimmed,
        // with FILL gravity.
        dialog.window?.let { win ->
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            win.setGravity(Gravity.FILL)
        }
    }

    /**
     * Modern Queue list dialog (Kiosk style)
     */
    private fun showQueueDialog() {
        // Lists the reserved songs with per-row removal and a clear-all button; the empty message
        // and list swap visibility after every change.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_queue)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rvQueue = dialog.findViewById<RecyclerView>(R.id.rvQueueList)
        val tvEmpty = dialog.findViewById<TextView>(R.id.tvQueueEmptyMsg)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseQueue)
        val btnClearAll = dialog.findViewById<Button>(R.id.btnClearAllQueue)

        rvQueue.layoutManager = LinearLayoutManager(this)

        // Starts from the shared queue. Removing a row deletes by index and refreshes from
        // getQueue.
        val adapter = QueueAdapter(SongQueueManager.queue) { idx ->
            SongQueueManager.remove(idx)
            (rvQueue.adapter as QueueAdapter).updateData(SongQueueManager.getQueue())
            // Switches to the empty message when the last row is removed.
            refreshQueueUi(tvEmpty, rvQueue)
        }
        // Attached after creation; the removal callback reaches it through rvQueue.adapter.
        rvQueue.adapter = adapter

        // Sets the empty or list state once when the dialog opens.
        refreshQueueUi(tvEmpty, rvQueue)

        // Clears the shared queue and empties this list at once.
        btnClearAll.setOnClickListener {
            SongQueueManager.clear()
            adapter.updateData(emptyList())
            refreshQueueUi(tvEmpty, rvQueue)
        }

        // Only dismisses; the queue is left as it is.
        btnClose.setOnClickListener { dialog.dismiss() }
        // No width cap, so the dialog keeps its layout's size.
        registerDialog(dialog)
        dialog.show()
    }

    /**
     * The empty message shows exactly when the shared queue is empty, and the list otherwise.
     */
    private fun refreshQueueUi(tvEmpty: TextView, rvQueue: RecyclerView) {
        if (SongQueueManager.queue.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvQueue.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvQueue.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the score dashboard digits & results directly on full screen
     */
    internal fun showScoreOnScreen(scoreResult: KaraokeScoreEngine.ScoreResult? = null) {
        // Uses the given result or ends scoring now. The result is saved in the background under
        // the current song, the player view is cleared, and the score is drawn in the centered
        // digit row with a color set by its value. Then a random score theme plays and
        // finishScoreScreen runs.
        val result = scoreResult ?: scoreEngine.stopSong()
        // No current song means the score is shown but not saved.
        val song = currentPlayingSong
        
        // Record the score in the background
        song?.let { s ->
            lifecycleScope.launch(Dispatchers.IO) {
                // The score is saved on IO so database work stays off the UI thread.
                saveScoreToHistory(s, result)
            }
        }
        
        // Clean up player visuals
        binding.layoutTopHud.visibility = View.GONE
        // Cleared so isAnySongPlaying returns false and later OSD calls use the idle layout.
        binding.karaokeLyricView.isSongPlaying = false
        binding.karaokeLyricView.setLyrics(emptyList())
        binding.karaokeLyricView.setSongInfo("", "", "")
        binding.karaokeLyricView.visibility = View.GONE
        

        // Display the score
        binding.tvOsdPrompt.text = "YOUR SCORE IS"
        binding.tvOsdPrompt.setTextColor(Color.WHITE)
        binding.tvOsdPrompt.visibility = View.VISIBLE
        
        // Spaces are added on both sides so a short score sits centered in the wide digit field.
        binding.tvOsdDigits.text = "  ${result.totalScore}  "
        // 90 and above is gold, 75–89 cyan, below 75 red: 92 is gold, 80 cyan, 60 red.
        if (result.totalScore >= 90) {
            binding.tvOsdDigits.setTextColor(Color.parseColor("#FFE600")) // Gold score
        } else if (result.totalScore >= 75) {
            binding.tvOsdDigits.setTextColor(Color.parseColor("#00E5FF"))
        } else {
            binding.tvOsdDigits.setTextColor(Color.parseColor("#FF5252"))
        }
        
        // A blank comment is replaced by a generic congratulation.
        val comment = if (result.comment.isNotBlank()) result.comment.uppercase() else "CONGRATULATIONS!"
        binding.tvOsdSongPreview.text = comment
        binding.tvOsdSongPreview.setTextColor(Color.parseColor("#00E676"))
        binding.tvOsdSongPreview.visibility = View.VISIBLE
        
        // Configure score panel positioning and show it
        val params = binding.layoutOsdRemoteDigits.layoutParams as android.widget.RelativeLayout.LayoutParams
        // The corner rules are removed so the score centers like the idle screen.
        params.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP)
        params.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT)
        params.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
        // CENTER_IN_PARENT takes over once the top and end rules are gone.
        params.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT, android.widget.RelativeLayout.TRUE)
        params.topMargin = 0
        binding.layoutOsdRemoteDigits.layoutParams = params
        
        // No hide timer is set here, so the score stays until finishScoreScreen or another call
        // changes the row.
        binding.layoutOsdRemoteDigits.visibility = View.VISIBLE
        
        // Play a random score theme
        sfx.playRandomScoreTheme()
        
        // Animate the score overlay
        lifecycleScope.launch {
            // finishScoreScreen suspends inside lifecycleScope, so the score screen's timing stops
            // if the activity is destroyed.
            finishScoreScreen()
        }
    }

    /**
     * Syncs the songs folder in the background.
     */
    internal fun checkAndSyncSongsInBackground(onCompleted: (() -> Unit)? = null) {
        // Falls back to songs under baseMediaFolder when songsFolder is not set yet.
        val songsDir = songsFolder ?: File(baseMediaFolder, "songs")
        // The sync runs on IO, so onCompleted may be invoked off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            syncSongsInBackground(songsDir, onCompleted)
        }
    }

    /**
     * Live TV picker. It loads channels into a three-column grid, builds a category chip row with
     * an all option, and plays a picked channel through bgManager after stopping karaoke and
     * clearing the lyrics.
     */
    private fun showLiveTvDialog() {
        val liveDialog = Dialog(this)
        liveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        liveDialog.setContentView(R.layout.dialog_live_tv)
        liveDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // Adjust size to 90% dimensions
        val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
        // Asks for 90% of the screen height; registerDialog later sets the layout again with a
        // wrapped height.
        val height = (resources.displayMetrics.heightPixels * 0.90).toInt()
        // Replaced by registerDialog's setLayout before show.
        liveDialog.window?.setLayout(width, height)
        
        val btnCloseLiveTv: Button = liveDialog.findViewById(R.id.btnCloseLiveTv)
        val rvLiveTvChannels: RecyclerView = liveDialog.findViewById(R.id.rvLiveTvChannels)
        val layoutCategoryChips: LinearLayout = liveDialog.findViewById(R.id.layoutCategoryChips)
        val tvLiveTvLoading: TextView = liveDialog.findViewById(R.id.tvLiveTvLoading)
        
        // Three channels per row.
        rvLiveTvChannels.layoutManager = GridLayoutManager(this, 3)
        
        // Every channel from the loader; chip taps filter from this full set.
        val allChannels = Ref.ObjectRef<List<LiveTvChannel>>().apply { element = listOf() }
        val currentFiltered = Ref.ObjectRef<List<LiveTvChannel>>().apply { element = listOf() }
        // "Lahat" is the all-channels chip.
        var selectedCategory = "Lahat"
        // Assigned below; the chip clicks reach the adapter through this Ref.
        val liveTvAdapter = Ref.ObjectRef<LiveTvAdapter>()
        
        // Redraws the chip row from the category list with the selected chip in gold. A chip tap
        // sets the selection, redraws the row and filters the channels.
        fun renderCategoryChips(categories: List<String>) {
            layoutCategoryChips.removeAllViews()
            // The all chip is always first, followed by the loaded categories.
            val catList = listOf("Lahat") + categories

            // Chips are rebuilt from scratch on each call, which is how the highlight moves.
            for (cat in catList) {
                val chip = TextView(this).apply {
                    text = cat
                    textSize = 11f
                    setTextColor(Color.parseColor(if (cat == selectedCategory) "#000000" else "#FFFFFF"))
                    setBackgroundResource(if (cat == selectedCategory) R.drawable.bg_badge_gold else R.drawable.bg_chip_category)
                    setPadding(24, 8, 24, 8)
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.marginEnd = 12
                    layoutParams = params
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        // Set before redrawing so the tapped chip is drawn as selected.
                        selectedCategory = cat
                        renderCategoryChips(categories)
                        // The filter ignores case: "News" matches "news".
                        currentFiltered.element = if (selectedCategory == "Lahat") {
                            allChannels.element
                        } else {
                            allChannels.element.filter { it.category.equals(selectedCategory, ignoreCase = true) }
                        }
                        // The safe call covers taps before the adapter is set.
                        liveTvAdapter.element?.updateData(currentFiltered.element)
                    }
                }
                layoutCategoryChips.addView(chip)
            }
        }

        // Starting a channel stops any MIDI song, clears the OSD and lyrics, plays the stream,
        // marks the channel active, writes the HUD, and closes the dialog.
        liveTvAdapter.element = LiveTvAdapter(emptyList()) { channel ->
            if (player.isPlaying()) {
                // Only a playing song is stopped.
                player.stop()
            }
            // Any typed code is dropped when switching to TV.
            clearOsd()
            hideOsd()
            binding.karaokeLyricView.isSongPlaying = false
            binding.karaokeLyricView.setLyrics(emptyList())
            binding.karaokeLyricView.visibility = View.GONE
            
            // The stream plays through the same background manager as MTV videos, so buffering and
            // errors arrive in onMtvBuffering and onMtvError.
            bgManager.playLiveTvStream(channel.streamUrl)
            // The chosen channel is marked in the grid by its id.
            liveTvAdapter.element?.setActiveChannel(channel.id)
            
            // onMtvBuffering recognises Live TV by "LIVE TV" in this title.
            binding.tvHudSongTitle.text = "\uD83D\uDCFA LIVE TV: ${channel.name.uppercase()}"
            binding.tvHudSongSinger.text = "CATEGORY: ${channel.category.uppercase()}"
            binding.tvHudSongCode.text = "LIVE"
            binding.layoutTopHud.visibility = View.VISIBLE
            
            // Dismissing also lowers the open-dialog count.
            liveDialog.dismiss()
        }
        // Starts empty; the loader fills it.
        rvLiveTvChannels.adapter = liveTvAdapter.element
        
        // The loading text shows until loadLiveTvChannels hides it.
        tvLiveTvLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The local function is passed by reference so the loader can draw the chips once
            // categories are known.
            loadLiveTvChannels(tvLiveTvLoading, allChannels, currentFiltered, liveTvAdapter, ::renderCategoryChips)
        }
        
        btnCloseLiveTv.setOnClickListener {
            liveDialog.dismiss()
        }
        
        // Capped at 720 dp wide.
        registerDialog(liveDialog, maxWidthDp = 720)
        liveDialog.show()
    }

    /**
     * Plays a movie or episode in the embedded web view. It shows the loading overlay, pauses the
     * background, configures the web view, installs clients that block some navigations, hide the
     * overlay on player pages and click a play button, then loads the embed URL.
     */
    private fun resolveAndPlayMovieStream(movie: TmdbMovie, season: Int = 1, episode: Int = 1) {
        // The overlay stays until a player page finishes, or until an error.
        binding.layoutVideoLoading.visibility = View.VISIBLE
        binding.tvVideoLoadingText.text = "⏳ NAGLOLOAD NG CINEMA MOVIE..."
        
        // Itigil muna ang audio stream links ng video background
        if (bgManager.isPlaying()) bgManager.pause()
        
        // Made visible and raised above the other layers, so the movie covers the karaoke views.
        binding.wvMainVideoEmbed.visibility = View.VISIBLE
        // bringToFront changes the drawing order among siblings.
        binding.wvMainVideoEmbed.bringToFront()

        // The embedded players need JavaScript and DOM storage. Autoplay is allowed without a
        // gesture, file and content access are off, and popups and extra windows are refused.
        binding.wvMainVideoEmbed.settings.apply {
            // The auto-click script below also depends on JavaScript.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the video start without a tap on the page.
            mediaPlaybackRequiresUserGesture = false
            // Pages cannot read local files or content URIs through the web view.
            allowFileAccess = false
            allowContentAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            databaseEnabled = true
            // Compatibility mode lets some insecure resources load in a secure page, following the
            // platform's own rules.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // With multiple windows off, window-opening links stay in this web view.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }

        // A WebChromeClient is installed, with every callback left at its default.
        binding.wvMainVideoEmbed.webChromeClient = object : WebChromeClient() {}

        binding.wvMainVideoEmbed.webViewClient = object : WebViewClient() {
            // Returning true cancels navigation for URLs containing the listed substrings; any
            // other URL loads normally. The substring "releases" matches any URL containing that
            // word.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Harangin ang CloudStream 3 GitHub releases download popups kapag napindot ng user
                if (url != null && (url.contains("github.com/recloudstream") || url.contains("cloudstream-app") || url.contains("releases"))) {
                    // Cancelled: the web view stays on the current page.
                    return true 
                }
                return false 
            }

            // Each new page, including redirects, brings the loading overlay back.
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                binding.layoutVideoLoading.visibility = View.VISIBLE
            }

            // Hides the overlay 2 seconds after a page whose URL looks like a player. Every
            // finished page also gets a script that clicks the first common play-button overlay 1
            // second later; its result is ignored.
            override fun onPageFinished(view: WebView?, url: String?) {
                // ⚠️ DON'T hide loading here - video may still be buffering/processing
                // Only hide if URLs suggest we've reached the actual video player
                val finalUrl = url ?: ""
                // A substring test on the final URL. Every embed URL loaded below contains
                // "embed", so its first finish schedules the hide.
                val isActualPlayer = finalUrl.contains("player") ||
                                   finalUrl.contains("embed") ||
                                   finalUrl.contains("watch") ||
                                   finalUrl.contains("vidsrc") ||
                                   finalUrl.contains("multiembed") ||
                                   finalUrl.contains("moviejoy")

                // Pages that don't look like a player leave the overlay showing.
                if (isActualPlayer) {
                    // We're on real player URL - hide loading after 2 second buffer
                    Handler(Looper.getMainLooper()).postDelayed({
                        binding.layoutVideoLoading.visibility = View.GONE
                    }, 2000)
                }

                // Pindutin ang play overlay ng video player kung mayroon
                view?.evaluateJavascript(
                    "(function(){" +
                    "var overlay = document.querySelector('.vjs-big-play-button, .jw-display-icon-icon, .plyr__control--overlaid, .play-overlay');" +
                    "if(overlay) { setTimeout(function() { overlay.click(); }, 1000); }" +
                    "})()", null
                )
            }

            // On current APIs this overload fires for errors on any resource, not only the main
            // page. A failed subresource also shows the toast and hides the overlay.
            override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                super.onReceivedError(view, request, error)
                // A long toast.
                android.widget.Toast.makeText(this@MainActivity, "⚠️ Stream extraction failed. Try PlayerXtreme Player alignment player settings or options!", android.widget.Toast.LENGTH_LONG).show()
                // The overlay is hidden so the page, or whatever part of it loaded, can be seen.
                binding.layoutVideoLoading.visibility = View.GONE
            }
        }

        // TV shows include season and episode in the embed path
        val streamUrl = if (movie.mediaType == "tv") {
            "https://vidsrc.to/embed/tv/${movie.id}/${season}/${episode}"
        } else {
            "https://vidsrc.to/embed/movie/${movie.id}"
        }
        // Loading the URL starts the clients above.
        binding.wvMainVideoEmbed.loadUrl(streamUrl)
    }

    /**
     * Re-applies full-screen and resumes the background unless a movie is showing, then rescans
     * the song cache and syncs the songs folder. This also runs right after onCreate.
     */
    override fun onResume() {
        super.onResume()
        // Returning from another screen can leave the system bars visible.
        setFullScreen()
        // Huwag i-resume ang bgManager kung may naka-play na pelikula sa wvMainVideoEmbed!
        if (binding.wvMainVideoEmbed.visibility != View.VISIBLE) {
            // A visible web view means a movie is on screen, and resuming the background would
            // play its audio underneath.
            bgManager.resume()
        }
        // Picks up songs added while the app was in the background.
        refreshAvailableSongsCache()
        checkAndSyncSongsInBackground()
    }

    /**
     * Only the background video is paused; the MIDI player is not paused here.
     */
    override fun onPause() {
        super.onPause()
        // onResume resumes it, unless a movie is showing.
        bgManager.pause()

    }

    /**
     * Cancels both handler timers, releases the player, background and sound engines, stops both
     * remote servers, and unregisters from the queue.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Tanggalin ang auto-hide timers
        autoHideHandler.removeCallbacks(autoHideRunnable)
        // Cancelling the timers keeps pending runnables from touching views after destroy.
        osdHideHandler.removeCallbacks(osdHideRunnable)
        
        // Releasing the engines frees their audio and video resources.
        player.release()
        bgManager.release()
        sfx.release()

        // Stops the local server.
        remoteServer?.stop()

        // Stops the cloud room.
        cloudRoomManager?.stop()
        // SongQueueManager is an object-level singleton; without removal it would keep a reference
        // to this destroyed activity and keep calling onQueueChanged on it.
        SongQueueManager.removeListener(this)
    }

}

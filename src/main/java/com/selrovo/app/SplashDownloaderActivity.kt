/*
 * Runs the startup screen that decides whether the karaoke app can open. It checks storage access,
 * builds or counts the song catalog, pings a server, fetches any missing database, SoundFont and
 * background video, syncs new songs, and then hands off to MainActivity. Every entry path, whether
 * onCreate, the permission callback, onResume or the dialog, converges on
 * checkAndPrepareResources, launched in lifecycleScope. That method calls resolveActiveServer,
 * fetchManifest and downloadVerified off the main thread and reports through updateUI. It ends in
 * one of three ways: MainActivity is launched, an app update is presented, or an error message
 * stays on screen with nothing further scheduled.
 */
package com.selrovo.app

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokeBlobReader
import com.selrovo.app.data.KaraokeDatabase
import com.selrovo.app.data.SongSyncManager
import com.selrovo.app.databinding.ActivitySplashDownloaderBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Must be started as a normal activity; it finishes itself once MainActivity is launched so the
 * splash never stays in the back stack.
 */
class SplashDownloaderActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any coroutine starts, so every later use of the views is safe
     * from the uninitialized-property error.
     */
    lateinit var binding: ActivitySplashDownloaderBinding

    companion object {
        private const val TAG = "SplashDownloader"
        private const val PREFS_NAME = "karaoke_server_prefs"
        private const val KEY_SERVER_URL = "custom_server_url"
        /**
         * Tried strictly in list order by resolveActiveServer; the first entry that answers with a
         * success manifest becomes the base URL for every download endpoint.
         */
        val CANDIDATE_SERVERS = listOf(
            "https://cloud-server.example"
        )
        private const val KEY_LAST_SYNCED_CODE = "last_synced_song_code"
        private const val MASTER_ZIP_PASSWORD = "<master-zip-password>"
        // Below this many songs in the DB the bundled index file is imported again.
        private const val MIN_COMPLETE_SONGS = 20_000
    }

    /**
     * True while the user has been sent to a system permission screen or dialog; onResume reads it
     * to resume the flow once all-files access comes back granted.
     */
    private var isWaitingForPermission = false
    /**
     * Written by resolveActiveServer when a candidate answers; checkAndPrepareResources passes the
     * returned value around directly instead.
     */
    private var activeBaseUrl: String? = null
    /**
     * Kept so the infinite breathing animation can be cancelled in launchMainActivity and
     * onDestroy.
     */
    private var logoAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // MAKE IT FULL SCREEN WITHOUT TOP BAR BEFORE CONTENT VIEW!
        setFullScreen()

        binding = ActivitySplashDownloaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Start initialization animations
        startLogoBreathingAnimation()

        // Starts the whole pipeline; the views already exist at this point, so updateUI calls made
        // later will find them.
        checkPermissionsAndStart()
    }

    private fun checkPermissionsAndStart() {
        // App-specific external storage can be unavailable, in which case getExternalFilesDir
        // returns null and internal filesDir is used instead; checkAndPrepareResources picks the
        // folder the same way.
        val targetDir = getExternalFilesDir(null) ?: filesDir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Even if MANAGE_EXTERNAL_STORAGE is not granted, writing to scoped app-specific external folders is permitted!
            if (targetDir.canWrite() || targetDir.mkdirs()) {
                // Scoped storage is active and we have successfully created it, so permissions are fine.
                lifecycleScope.launch {
                    // The 300 ms pause lets the first frame and the logo animation appear before
                    // the checks begin writing status text.
                    delay(300)
                    checkAndPrepareResources()
                }
            } else if (!Environment.isExternalStorageManager()) {
                // Reached only when the app folder can be neither written nor created and
                // all-files access is missing, so the user is asked to grant it.
                showPermissionPromptDialog()
            } else {
                lifecycleScope.launch {
                    delay(300)
                    checkAndPrepareResources()
                }
            }
        } else {
            // Below Android 11 the runtime storage permissions are collected and only the missing
            // ones are requested.
            val permissions = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (permissions.isNotEmpty()) {
                isWaitingForPermission = true
                // Request code 1002 is not checked in onRequestPermissionsResult; any result
                // continues the flow.
                requestPermissions(permissions.toTypedArray(), 1002)
            } else {
                lifecycleScope.launch {
                    delay(300)
                    checkAndPrepareResources()
                }
            }
        }
    }

    private fun showPermissionPromptDialog() {
        // Set before leaving for Settings so that onResume, on return, can tell that this screen
        // sent the user away.
        isWaitingForPermission = true
        AlertDialog.Builder(this)
            .setTitle("Kailangan ng Storage Permission")
            .setMessage("Upang ma-load at ma-play ang lahat ng 44,427 na mga kanta at video sa offline mode, kailangan ng Karaoke PRO ng pahintulot sa Storage.\n\nPindutin ang 'I-ALLOW' upang bigyan ng pahintulot.")
            .setCancelable(false)
            .setPositiveButton("I-ALLOW") { _, _ ->
                try {
                    // Tries the per-app all-files access screen first, addressed with a package:
                    // URI built from this app's package name.
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent)
                } catch (e: Exception) {
                    // If the per-app screen cannot be opened and an exception is thrown, the
                    // general all-files access list is opened instead.
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    startActivity(intent)
                }
            }
            .setNegativeButton("Magpatuloy") { _, _ ->
                isWaitingForPermission = false
                // The continue choice proceeds straight away without the 300 ms delay, and without
                // all-files access.
                lifecycleScope.launch {
                    checkAndPrepareResources()
                }
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The flow continues whether or not the permissions were granted; grantResults is not
        // read.
        isWaitingForPermission = false
        lifecycleScope.launch {
            delay(300)
            checkAndPrepareResources()
        }
    }

    override fun onResume() {
        super.onResume()
        // ALWAYS RE-APPLY FULL SCREEN MODE!
        setFullScreen()
        
        // If returning from system settings prompt, check storage and start/continue the downloader
        if (isWaitingForPermission) {
            // Resumes only when all-files access is now held. Below Android 11 this never matches,
            // so there only onRequestPermissionsResult continues the flow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                // Cleared before launching so a second onResume cannot start
                // checkAndPrepareResources twice.
                isWaitingForPermission = false
                lifecycleScope.launch {
                    delay(300)
                    checkAndPrepareResources()
                }
            }
        }
    }

    private fun setFullScreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Lets the layout extend into a display cutout on the short edges so the full-screen
            // splash has no black band there.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // With the swipe behavior the bars reappear only briefly and then hide again. The method
        // is still reapplied from onResume and onWindowFocusChanged because returning from dialogs
        // or Settings can restore them.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        // MAKE SCREEN ALWAYS ON WHILE SPLASH IS SHOWING!
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Applied only when focus is gained; losing focus, for example to the permission
            // dialog, needs no change.
            setFullScreen()
        }
    }

    private fun startLogoBreathingAnimation() {
        // Each pass scales from 95% to 106% and fades from 85% to full opacity over 1400 ms, then
        // reverses, so one full breath lasts 2.8 s and repeats until cancelled.
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.95f, 1.06f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.95f, 1.06f)
        val alpha = PropertyValuesHolder.ofFloat("alpha", 0.85f, 1f)
        logoAnimator = ObjectAnimator.ofPropertyValuesHolder(binding.frameLogo, scaleX, scaleY, alpha).apply {
            duration = 1400L
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    /**
     * Callable from any dispatcher because the view writes are moved to the main thread. A null
     * detail or serverStatus leaves that view's previous text unchanged.
     */
    suspend fun updateUI(status: String, percentage: Int, detail: String? = null, serverStatus: String? = null) {
        withContext(Dispatchers.Main) {
            binding.tvStatus.text = status
            binding.tvPercentage.text = "$percentage%"
            binding.progressBar.progress = percentage
            detail?.let { binding.tvDetail.text = it }
            serverStatus?.let { binding.tvServerStatus.text = it }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // THE CLOUD SYNCHRONIZATION AND DOWNLOAD LOGIC
    // ─────────────────────────────────────────────────────────────
    private suspend fun checkAndPrepareResources() {
        // Progress starts at 5%; later steps set their own values, so the bar is not strictly
        // increasing.
        updateUI("Checking local storage...", 5, "Android/data/com.selrovo.app/files")

        // Make sure the app storage folder exists before it is used
        withContext(Dispatchers.IO) {
            (getExternalFilesDir(null) ?: filesDir).mkdirs()
        }

        // 1. Local path paths setup
        val localFilesDir = (getExternalFilesDir(null) ?: filesDir)
        // All resources live side by side in one folder: the database file, sound/soundfont.sf2,
        // the bgv videos folder and the songs folder.
        val dbFile = File(localFilesDir, "karaoke_songs.db")
        val soundDir = File(localFilesDir, "sound")
        val soundFontFile = File(soundDir, "soundfont.sf2")
        val videosDir = File(localFilesDir, "bgv")
        val songsDir = File(localFilesDir, "songs")
        val songsZipFile = File(localFilesDir, "songs_package.zip")

        // Drop any saved custom server URL so the built-in server list is used
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_SERVER_URL).apply()

        // Check if compressed index package exists and is local
        val blobAvailable = KaraokeBlobReader.isBlobAvailable(this@SplashDownloaderActivity)
        // The index file may be null; without it the import step is skipped and the catalog relies
        // on what is already in the database or gets downloaded.
        val indexFile = KaraokeBlobReader.getIndexFile(this@SplashDownloaderActivity)

        // Import the compressed text index while the DB is still incomplete
        val appDb = KaraokeDatabase.getInstance(this@SplashDownloaderActivity)
        var totalDbSongs = appDb.getTotalSongCount()

        // Importing runs only while the database holds fewer than MIN_COMPLETE_SONGS rows, so a
        // complete catalog is not re-imported on every start.
        if (indexFile != null && totalDbSongs < MIN_COMPLETE_SONGS) {
            updateUI("Importing 48,000 songs from Karaoke Pro Index...", 15, indexFile.name)
            
            val importedCount = appDb.importFromIndexFile(indexFile) { current, total ->
                // Update progress bar and background percentage dynamically
                lifecycleScope.launch(Dispatchers.Main) {
                    // The import callback maps onto 15–30%. For example, current 500 of total 1000
                    // gives 500 × 15 / 1000 = 7, so 22% is shown.
                    val pct = 15 + (current * 15 / total) // map to 15% to 30% range
                    binding.progressBar.progress = pct
                    binding.tvPercentage.text = "$pct%"
                    binding.tvDetail.text = "Ini-index ang mga kanta: $current / $total"
                }
            }
            // Recounted after import because importedCount is only logged, while the database
            // total drives every later decision.
            totalDbSongs = appDb.getTotalSongCount()
            Log.i(TAG, "Imported $importedCount songs from index file. Total in DB: $totalDbSongs")
        }

        // Pre-install uploaded songs from the local folder if they weren't already indexed dynamically!
        val localInstalledCount = SongSyncManager.scanLocalSongsDir(this@SplashDownloaderActivity, songsDir)
        // The count is refreshed only when the scan added songs, saving a database query on
        // ordinary starts.
        if (localInstalledCount > 0) {
            totalDbSongs = appDb.getTotalSongCount()
            Log.i(TAG, "Scanned and added $localInstalledCount newly uploaded local songs on startup!")
        }

        // Either test is enough. For example, 35,000 rows with a 7,000,000-byte file still counts
        // as having a database, although needDb below also demands 40,000 rows.
        val hasDb = totalDbSongs >= 40_000 || (dbFile.exists() && dbFile.length() > 6_000_000)
        val hasSoundFont = soundFontFile.exists() && soundFontFile.length() > 5_000_000
        // The video check is true only if the folder exists and has at least one entry; a null
        // listing counts as empty.
        val hasVideos = videosDir.exists() && videosDir.list()?.isNotEmpty() == true

        // Fully "ready" = DB is a real full catalog, plus soundfont + bgv.
        var activeServer: String? = null
        // Counts as ready only when all three local assets are present; the server plays no part
        // in this flag.
        val serverReady = hasDb && hasSoundFont && hasVideos

        // ALWAYS ping the active server to verify connection status, even if ready!
        updateUI("Connecting to Cloud Server...", 8, "Verifying cloud synchronization...")
        // Resolution happens on every start. With one unreachable candidate, each of the two
        // attempts can wait up to 8 s to connect and 10 s to read, plus one 1 s pause, before
        // offline handling begins.
        activeServer = resolveActiveServer()

        withContext(Dispatchers.Main) {
            if (activeServer != null) {
                binding.tvServerStatus.text = "Server: $activeServer (Cloud Connection OK!)"
                binding.tvServerStatus.setTextColor(android.graphics.Color.parseColor("#A7F3D0")) // Light green
            } else {
                binding.tvServerStatus.text = "Server: Offline / Standalone Mode"
                binding.tvServerStatus.setTextColor(android.graphics.Color.parseColor("#FECACA")) // Light red
            }
            binding.tvServerStatus.isSelected = true // Marquee moving
        }

        if (serverReady) {
            // ALWAYS check for new app version & APK updates in every boot!
            if (activeServer != null) {
                // An available update takes priority: it is shown and the method returns without
                // launching MainActivity, leaving the splash on screen behind the update UI.
                val updateInfo = com.selrovo.app.update.AppUpdateManager.checkUpdate(this@SplashDownloaderActivity, activeServer)
                if (updateInfo != null && updateInfo.hasUpdate) {
                    updateUI("New App Update: v${updateInfo.latestVersionName}", 95, "May bagong bersyon ng Karaoke Pro")
                    withContext(Dispatchers.Main) {
                        ShowUpdateDialogTask(this@SplashDownloaderActivity, updateInfo).execute()
                    }
                    return
                }
                // Seamlessly and silently download any new/missing songs in the background!
                checkForSongUpdatesAndSync(activeServer, dbFile, songsDir)
            }

            val latestCount = appDb.getTotalSongCount()
            // A zero count from the database does not overwrite the earlier total, so the ready
            // message keeps the last non-zero figure.
            if (latestCount > 0) totalDbSongs = latestCount
            updateUI("Ready to sing!", 100, "$totalDbSongs songs available")
            delay(500)
            launchMainActivity()
            return
        }

        if (activeServer == null) {
            // Server unreachable but local DB exists — let them sing!
            if (hasDb) {
                // When the count reads zero, a fixed figure is shown instead.
                val songCount = if (totalDbSongs > 0) totalDbSongs else 47998
                updateUI("Starting Offline Mode...", 100, "$songCount songs ready (Offline)")
                delay(800)
                launchMainActivity()
            } else {
                // Server AND no DB → cannot start
                updateUI(
                    "Cannot reach cloud server",
                    0,
                    "Please check your internet connection and reopen the app.",
                    "Server: Offline"
                )
            }
            // Every offline branch returns here; without a database the error text stays and
            // nothing else is scheduled.
            return
        }

        val manifest = fetchManifest(activeServer)
        val manifestResources = manifest?.optJSONObject("resources")
        // A missing manifest or one lacking a resources object falls back to offline mode, but
        // only if both a local catalog and the packaged blob exist.
        if (manifestResources == null) {
            if (!hasDb || !blobAvailable) {
                updateUI("Failed to read server manifest", 0, "Please check your internet and reopen the app.")
                return
            }
            updateUI("Starting Offline Mode...", 100, "$totalDbSongs songs ready (Offline)")
            delay(800)
            launchMainActivity()
            return
        }

        try {
            // The database is skipped only if it holds at least 40,000 songs and the server size
            // is absent, zero, locally unmatched or equal. For example, a 7,000,000-byte local
            // file against a server size of 7,200,000 forces a new download.
            val needDb = !(hasDb && totalDbSongs >= 40_000 &&
                (manifestResources.optJSONObject("database")?.optLong("size", 0) ?: 0L).let { s ->
                    s <= 0 || !dbFile.exists() || dbFile.length() == s
                })

            // ── 1. DATABASE TRANSFER: RESUMABLE WITH VERIFICATION ──
            if (needDb) {
                updateUI("Downloading 48,000 songs database...", 10, "karaoke_songs.db")
                val ok = downloadVerified(
                    fileUrl = "$activeServer/api/app/download/database",
                    destination = dbFile,
                    startProgress = 10,
                    endProgress = 18
                )
                // After all 50 attempts fail, this throws to the catch below, which shows the
                // interrupted-download message and stops.
                if (!ok) throw Exception("Database download incomplete")

                // Auto-migrate to app database path immediately
                val appDbPath = getDatabasePath("karaoke_songs.db")
                appDbPath.parentFile?.mkdirs()
                // The cached database instance is reset before the copy, so the next getInstance
                // opens the freshly copied file instead of keeping the old one.
                KaraokeDatabase.resetInstance()
                // The downloaded file is copied into the app's database path and also kept in the
                // files folder, where the hasDb size check looks for it.
                withContext(Dispatchers.IO) { dbFile.copyTo(appDbPath, overwrite = true) }
                totalDbSongs = KaraokeDatabase.getInstance(this@SplashDownloaderActivity).getTotalSongCount()
            }

            // ── 2. SOUND FONT DOWNLOADER (RESUMABLE) ──
            if (!(soundFontFile.exists() && soundFontFile.length() >= 5_000_000)) {
                soundDir.mkdirs()
                updateUI("Downloading SoundFont audio bank...", 18, "reyna_se.sf2 (~19MB)")
                val sfOk = downloadVerified(
                    fileUrl = "$activeServer/api/app/download/soundfont/11",
                    destination = soundFontFile,
                    startProgress = 18,
                    endProgress = 30
                )
                // If the specific SoundFont endpoint fails, the generic endpoint is tried once,
                // but its result is not checked.
                if (!sfOk) {
                    // Fallback: generic SoundFont endpoint
                    downloadVerified(
                        fileUrl = "$activeServer/api/app/download/soundfont",
                        destination = soundFontFile,
                        startProgress = 18,
                        endProgress = 30
                    )
                }
            }
            // The SoundFont settings are written whenever the file exists, including an older copy
            // that was kept, recording its current length.
            if (soundFontFile.exists()) {
                getSharedPreferences("karaoke_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("active_soundfont_name", "reyna se")
                    .putString("active_soundfont_filename", "soundfont.sf2")
                    .putLong("active_soundfont_size", soundFontFile.length())
                    .apply()
            }

            // ── 3. DEFAULT BGV DOWNLOADER ──
            if (!(videosDir.exists() && videosDir.list()?.isNotEmpty() == true)) {
                // Only one default video is fetched, and only into an empty or missing bgv folder.
                videosDir.mkdirs()
                val localBgvFile = File(videosDir, "motion1.mp4")
                updateUI("Downloading Background Video...", 30, "motion1.mp4 (~18MB)")
                val bgvOk = downloadVerified(
                    fileUrl = "$activeServer/api/app/download/default_bgv",
                    destination = localBgvFile,
                    startProgress = 30,
                    endProgress = 70
                )
                if (!bgvOk) {
                    // Fallback: full BGV package
                    val fullBgvZip = File(localFilesDir, "bgv_package.zip")
                    if (downloadVerified("$activeServer/api/app/download/bgv_package",
                            fullBgvZip, 30, 60)) {
                        // If the single-video download fails, the full package is downloaded to
                        // 30–60% and then unpacked without a password to 60–70%. A failed package
                        // download leaves the folder empty, so the next start tries again.
                        extractWithProgress(fullBgvZip, videosDir, null,
                            "Unpacking background videos...", 60, 70)
                    }
                }
            }

            // ── 4. INCREMENTAL SONG SYNC ──
            checkForSongUpdatesAndSync(activeServer, dbFile, songsDir)

            // Read through appDb, the instance fetched before any database reset above.
            val finalAppDbCheck = appDb.getTotalSongCount()
            // As in the offline path, a zero count shows a fixed figure instead.
            val readyCount = if (finalAppDbCheck > 0) finalAppDbCheck else 47998

            updateUI("Ready to sing!", 100, "$readyCount songs ready (On-Demand & Offline)")
            delay(700)
            launchMainActivity()

        } catch (e: Exception) {
            // Any exception from the download steps ends up here; the user must reopen the app,
            // and the .part files left by downloadVerified stay on disk.
            Log.e(TAG, "Resource preparation error", e)
            updateUI(
                "Hindi natapos ang download",
                0,
                "${e.localizedMessage ?: "Connection interrupted"}. Isara at buksan muli ang app para ituloy."
            )
        }
    }

    // Zip unpack with visible progress
    private suspend fun extractWithProgress(
        zip: File,
        destDir: File,
        password: String?,
        label: String,
        startProgress: Int,
        endProgress: Int
    ): Boolean = withContext(Dispatchers.IO) {
        // Runs the unpacking on the IO dispatcher and returns its Boolean result; progress is
        // reported between startProgress and endProgress under the given label.
        extractWithProgress(zip, destDir, password, startProgress, endProgress, label)
    }

    private suspend fun syncSoundFontIfChanged(baseUrl: String, destFile: File) {
        // Intentionally a no-op.
    }

    // ═════════════════════════════════════════════════════════════════════════
    // DYNAMIC SERVER RESOLUTION — walks CANDIDATE_SERVERS, picks the first that
    // responds to /api/app/manifest with a "success" JSON body.
    // ═════════════════════════════════════════════════════════════════════════
    private suspend fun resolveActiveServer(): String? = withContext(Dispatchers.IO) {
        for (candidate in CANDIDATE_SERVERS) {
            // Try each candidate up to 2 times
            repeat(2) { attempt ->
                try {
                    // Uses the manifest endpoint as a health check; the full manifest is fetched
                    // again later through fetchManifest.
                    val conn = java.net.URL("$candidate/api/app/manifest")
                        .openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 8_000
                    conn.readTimeout = 10_000
                    conn.requestMethod = "GET"
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "SelroVo-Android")
                    conn.setRequestProperty("Accept", "application/json")

                    // A non-200 status or a body that is not a JSON object counts as a failed
                    // attempt without the 1 s pause; only exceptions trigger the pause.
                    if (conn.responseCode == 200) {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        if (body.trim().startsWith("{")) {
                            val json = org.json.JSONObject(body)
                            if (json.optString("status") == "success") {
                                activeBaseUrl = candidate
                                withContext(Dispatchers.Main) { binding.tvServerStatus.text = "Server: Online" }
                                Log.i(TAG, "Active server found: $candidate")
                                // repeat is inline, so this labelled return leaves withContext at
                                // once, skipping the remaining attempts and candidates.
                                return@withContext candidate
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Ping failed for $candidate (attempt ${attempt+1}): ${e.message}")
                    // The pause follows only the first attempt, so each candidate costs at most
                    // one 1 s wait.
                    if (attempt == 0) kotlinx.coroutines.delay(1_000)
                }
            }
        }
        // Reached only when every candidate failed both attempts; the caller then overwrites this
        // text with its own offline status.
        withContext(Dispatchers.Main) { binding.tvServerStatus.text = "Server: Offline" }
        null   // nothing reachable — fully offline mode
    }

    private suspend fun fetchManifest(baseUrl: String): JSONObject? = withContext(Dispatchers.IO) {
        // Runs the network read on the IO dispatcher; the caller treats a null result the same as
        // a manifest without resources.
        readManifest(baseUrl)
    }

    // ═════════════════════════════════════════════════════════════════════════
    // RESUMABLE DOWNLOADER: writes into a ".part" file next to the destination
    // and retries up to 50 times, waiting 3 s between attempts.
    // Only after every attempt fails does it return false.
    // ═════════════════════════════════════════════════════════════════════════
    private suspend fun downloadVerified(
        fileUrl: String,
        destination: File,
        startProgress: Int,
        endProgress: Int
    ): Boolean {
        destination.parentFile?.mkdirs()
        val part = File(destination.parentFile, "${destination.name}.part")
        // The current status line is captured once, so every retry message keeps the title of the
        // step that started the download.
        val label = withContext(Dispatchers.Main) { binding.tvStatus.text.toString() }
        // A one-element holder so downloadAttempt can leave a percentage in it that is read back
        // here after each failure.
        val lastPct = kotlin.jvm.internal.Ref.IntRef().apply { element = startProgress }

        for (attempt in 0 until 50) {
            val done = withContext(Dispatchers.IO) {
                downloadAttempt(part, fileUrl, destination, attempt, startProgress, endProgress, lastPct, label)
            }
            // Success returns at once; the destination is then expected to be complete, and the
            // loop never waits after a success.
            if (done) return true
            // The saved size is shown in mebibytes with one decimal. For example, a .part file of
            // 3,145,728 bytes shows 3.0 MB.
            val savedMb = String.format("%.1f", part.length() / (1024f * 1024f))
            // The attempt shown is the next one. After the first failure, attempt 0, the text
            // reads 2/50.
            updateUI(label, lastPct.element, "Humina ang koneksyon. Muling kumokonekta ($savedMb MB na-save, subok ${attempt + 2}/50)...")
            // The wait also follows the fiftieth failure, so a fully failed download spends 150 s
            // waiting in total.
            delay(3_000) // wait before reconnect
        }
        return false // only if every single attempt failed
    }

    private suspend fun downloadFileWithProgressLegacy(
        fileUrl: String,
        destination: File,
        startProgress: Int,
        endProgress: Int
    ): Any? = withContext(Dispatchers.IO) {
        // Runs downloadFileLegacy on the IO dispatcher and returns whatever it returns.
        DownloadFileWithProgressLegacyTask(destination, fileUrl, startProgress, endProgress, this@SplashDownloaderActivity).execute()
    }

    fun launchMainActivity() {
        // The animation repeats forever, so it is cancelled before leaving to stop it from
        // animating a view that is being torn down.
        logoAnimator?.cancel()
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP together with NEW_TASK, plus finish() below, leaves MainActivity in front with
        // the splash removed, so pressing back does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Also covers exits that never reach launchMainActivity, such as the error screens.
        logoAnimator?.cancel()
        super.onDestroy()
    }

    /**
     * Errors during sync are logged as warnings and swallowed, so callers always go on to launch
     * MainActivity.
     */
    private suspend fun checkForSongUpdatesAndSync(baseUrl: String, dbFile: File, songsDir: File) {
        try {
            com.selrovo.app.data.SongSyncManager.syncNewSongs(
                this@SplashDownloaderActivity,
                baseUrl,
                songsDir
            ) { title, current, total ->
                runOnUiThread {
                    binding.tvStatus.text = "Bagong Kanta: $title"
                    // Song sync fills 85–97%. For example, song 3 of 4 gives 85 + 36 / 4 = 94%.
                    val progress = 85 + (current * 12 / total)
                    binding.progressBar.progress = progress
                    binding.tvPercentage.text = "$progress%"
                    binding.tvDetail.text = "Nai-download: $title ($current/$total)"
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("SplashDownloader", "Song auto-sync warning", e)
        }
    }
}

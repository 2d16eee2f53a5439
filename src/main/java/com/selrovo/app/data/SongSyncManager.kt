/*
 * Keeps a local karaoke song database in step with two sources: song files found on device
 * storage, and song records paged from a server endpoint. syncNewSongs first runs
 * scanLocalSongsDir. It then picks a starting code from a saved preference cursor and the
 * database's highest code at or below 99999, and requests pages of newer songs, inserting each
 * page and moving the cursor forward. scanLocalSongsDir copies matching media files into the songs
 * folder, takes code, title and singer from each file name, and batch-inserts them. Both suspend
 * functions run on Dispatchers.IO, catch their own exceptions and return the number of rows
 * reported inserted.
 */
package com.selrovo.app.data

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SongSyncManager {
    private const val TAG = "SongSyncManager"
    private const val PREFS_NAME = "karaoke_server_prefs"
    /**
     * Preference key for the cloud paging cursor; it is written only with values from
     * FACTORY_BLOB_MAX_CODE to 99999.
     */
    private const val KEY_LAST_SYNCED_CODE = "last_synced_song_code"

    /**
     * Set by the compareAndSet in syncNewSongs and cleared in its finally block; scanLocalSongsDir
     * does not check it, so calling it directly can overlap a running sync.
     */
    private val isSyncing = AtomicBoolean(false)

    // Default cloud server URL
    const val CLOUD_SERVER = "https://songs-cloud.example"
    
    // Current maximum song code pre-loaded locally in the default song database
    const val FACTORY_BLOB_MAX_CODE = 91718

    /**
     * Synchronizes new songs from the server into the local SQLite Database.
     * Queries all new songs that have a code over FACTORY_BLOB_MAX_CODE (or above the last synced code).
     * Returns the number of newly discovered songs inserted.
     */
    suspend fun syncNewSongs(
        context: Context,
        serverUrl: String = CLOUD_SERVER,
        songsDir: File,
        onProgress: ((message: String, current: Int, total: Int) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) {
        // The early return happens before the try, so this call's finally never clears a flag that
        // another running call still holds.
        if (!isSyncing.compareAndSet(false, true)) {
            Log.d(TAG, "Sync already running in another thread, skipping duplicate call")
            return@withContext 0
        }
        // Sums rows from the local scan and from every cloud page, and is returned even when an
        // exception cuts the sync short.
        var totalImported = 0
        try {
            val db = KaraokeDatabase.getInstance(context)
            songsDir.mkdirs()

            // 1. Scan local device storage (all possible folders & User's Downloads) for newly-uploaded local songs
            totalImported += scanLocalSongsDir(context, songsDir)
            if (totalImported > 0) {
                Log.i(TAG, "Scanned and added $totalImported newly uploaded local songs!")
            }

            // 2. Load last synced cloud song code from preferences to ensure we only query new uploads
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // 0 means no cursor was ever saved; any value outside 1..99999 is ignored when
            // choosing the start code below.
            val savedSyncCode = prefs.getInt(KEY_LAST_SYNCED_CODE, 0)

            // 3. Check database for the maximum cloud song code (up to 99999)
            val maxStandardDbCode = db.getMaxSongCodeCapped(99999)

            // Start query at whichever is higher: FACTORY_BLOB_MAX_CODE, maxStandardDbCode, or savedSyncCode
            var currentQueryCode = if (savedSyncCode in 1..99999) {
                // For example, saved 91800 with database max 91750 starts at 91800; nothing saved
                // with max 91000 starts at 91718; nothing saved with max 92000 starts at 92000.
                maxOf(savedSyncCode, maxStandardDbCode)
            } else if (maxStandardDbCode > FACTORY_BLOB_MAX_CODE) {
                maxStandardDbCode
            } else {
                FACTORY_BLOB_MAX_CODE
            }

            Log.i(TAG, "Starting cloud song sync query from last_code=$currentQueryCode (maxStandardDbCode=$maxStandardDbCode, savedCode=$savedSyncCode)")

            var hasMore = true
            var attempts = 0
            
            // Caps one call at 20 pages, even if the server keeps reporting more.
            while (hasMore && attempts < 20) {
                attempts++
                val apiUrl = "$serverUrl/api/app/songs/updates?last_code=$currentQueryCode"
                
                // Fetch changes from server
                val responseText = try {
                    // Each page opens its own connection, with a 15 s connect timeout and a 30 s
                    // read timeout.
                    val conn = URL(apiUrl).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 30000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "SelroVo-Android")
                    conn.setRequestProperty("Accept", "application/json")

                    // A non-200 reply becomes null and ends the loop; the saved cursor keeps its
                    // last value, so the next call asks for the same code again.
                    if (conn.responseCode != 200) {
                        Log.w(TAG, "Sync endpoint returned HTTP ${conn.responseCode} for $apiUrl")
                        null
                    } else {
                        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                            reader.readText()
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Sync request connection error: ${e.message}")
                    null
                }

                // Pages inserted before a failed or empty reply stay in the database, and the
                // cursor keeps their progress.
                if (responseText == null || responseText.isBlank()) {
                    break
                }

                // Malformed JSON throws here; the outer catch ends the whole sync but still
                // returns the running total.
                val json = JSONObject(responseText)
                if (json.optString("status") != "success") {
                    break
                }

                // If server_max_code is missing it falls back to the current query code, so the
                // end-of-loop check stops paging after this page.
                val serverMaxCode = json.optInt("server_max_code", currentQueryCode)
                val hasUpdates = json.optBoolean("has_updates", false)

                if (!hasUpdates) {
                    // No new songs: move the saved cursor to the server's max code
                    if (serverMaxCode in FACTORY_BLOB_MAX_CODE..99999) {
                        // A server maximum outside FACTORY_BLOB_MAX_CODE..99999 leaves the saved
                        // cursor untouched.
                        prefs.edit().putInt(KEY_LAST_SYNCED_CODE, serverMaxCode).apply()
                    }
                    break
                }

                // Extract songs from the response
                val songsArray = json.optJSONArray("songs")
                val songCountInBatch = songsArray?.length() ?: 0
                // has_updates true with a missing or empty songs array is handled the same way as
                // no updates.
                if (songsArray == null || songCountInBatch == 0) {
                    // Safety: cursor forward automatically
                    if (serverMaxCode in FACTORY_BLOB_MAX_CODE..99999) {
                        prefs.edit().putInt(KEY_LAST_SYNCED_CODE, serverMaxCode).apply()
                    }
                    break
                }

                val newSongsList = mutableListOf<Song>()
                // Starts from the query code, so the cursor never moves backward even if a page
                // holds only lower codes.
                var maxCodeInBatch = currentQueryCode
                for (i in 0 until songCountInBatch) {
                    val item = songsArray.getJSONObject(i)
                    // Missing code, title or filename throws a JSONException; the outer catch then
                    // drops this whole page before anything from it is inserted.
                    val code = item.getInt("code")
                    if (code > maxCodeInBatch) {
                        maxCodeInBatch = code
                    }
                    val title = item.getString("title")
                    val singer = item.optString("singer", "Unknown")
                    val filename = item.getString("filename")
                    val ext = item.optString("ext", "mid")
                    val size = item.optLong("size", 0L)
                    val rawDlUrl = item.optString("download_url", "")

                    // An absolute URL is kept as is. A relative path is joined to serverUrl after
                    // leading slashes are trimmed, so "/files/a.mid" becomes serverUrl +
                    // "/files/a.mid". An empty value falls back to the file endpoint for the
                    // filename.
                    val downloadUrl = when {
                        rawDlUrl.startsWith("http") -> rawDlUrl
                        rawDlUrl.isNotBlank() -> "$serverUrl/${rawDlUrl.trimStart('/')}"
                        else -> "$serverUrl/api/app/songs/file/$filename"
                    }

                    val destFile = File(songsDir, filename)

                    // Metadata parsing
                    val language = item.optString("language", if (code in 200_000..299_999) "KTV" else "")
                    // When style is omitted, the KTV code range wins first, then an mp4 or mkv
                    // extension (any case) gives MTV, and anything else gives an empty string.
                    val style = item.optString("style", if (code in 200_000..299_999) "KTV" else if (ext.equals("mp4", true) || ext.equals("mkv", true)) "MTV" else "")

                    // Use the actual file size if the file already exists locally
                    val realSize = if (destFile.exists()) destFile.length() else size

                    // The size stored is the on-disk length when the file already exists in
                    // songsDir, otherwise the server's reported size.
                    newSongsList.add(
                        Song(
                            code = code,
                            title = title,
                            singer = singer,
                            filename = filename,
                            ext = ext,
                            size = realSize,
                            language = language,
                            style = style
                        )
                    )
                }

                if (newSongsList.isNotEmpty()) {
                    // The total adds the count that insertBatchSongs reports, not the number of
                    // parsed songs.
                    val inserted = db.insertBatchSongs(newSongsList)
                    totalImported += inserted
                    Log.i(TAG, "Successfully downloaded & inserted $inserted new song(s) into database")
                    
                    // Copy database to the external files directory
                    val appDbFile = context.getDatabasePath("karaoke_songs.db")
                    // Falls back to internal storage when getExternalFilesDir returns null, for
                    // example when external storage is unavailable.
                    val targetDir = context.getExternalFilesDir(null) ?: context.filesDir
                    val externalDbFile = File(targetDir, "karaoke_songs.db")
                    if (appDbFile.exists()) {
                        // A failed copy is swallowed so that it cannot abort the sync.
                        try { appDbFile.copyTo(externalDbFile, overwrite = true) } catch (_: Exception) {}
                    }
                }

                // Update pointers for next page query
                currentQueryCode = maxOf(currentQueryCode, maxCodeInBatch)
                if (maxCodeInBatch in FACTORY_BLOB_MAX_CODE..99999) {
                    prefs.edit().putInt(KEY_LAST_SYNCED_CODE, maxCodeInBatch).apply()
                }

                // If we reached the server's latest sync code or paging is done, stop loop
                if (currentQueryCode >= serverMaxCode || songCountInBatch < 200) {
                    hasMore = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during song sync", e)
        } finally {
            isSyncing.set(false)
        }
        totalImported
    }

    /**
     * Returns false on a non-200 reply, on an empty body or on any exception. The download goes
     * into a ".tmp" file next to the target, and that file replaces the target only when it is
     * non-empty.
     */
    private fun downloadSingleSongFile(urlStr: String, destFile: File): Boolean {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "SelroVo-Android")
                setRequestProperty("Accept", "*/*")
            }
            if (conn.responseCode != 200) {
                Log.w(TAG, "downloadSingleSongFile returned HTTP ${conn.responseCode} for $urlStr")
                return false
            }
            // Download into a temporary file first, then replace the destination
            val tempFile = File(destFile.parentFile, destFile.name + ".tmp")
            conn.inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }
            // An empty body leaves the existing destination file untouched.
            if (tempFile.exists() && tempFile.length() > 0L) {
                if (destFile.exists()) {
                    destFile.delete()
                }
                tempFile.renameTo(destFile)
                Log.i(TAG, "Successfully downloaded song file: ${destFile.name} (${destFile.length()} bytes)")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download error for song file: $urlStr", e)
            false
        }
    }

    /**
     * Scans all usual device folders for any song files not already in the database,
     * copies them into songsDir, and inserts them as newly discovered songs!
     */
    suspend fun scanLocalSongsDir(context: Context, mainSongsDir: File): Int = withContext(Dispatchers.IO) {
        var totalImported = 0
        try {
            val db = KaraokeDatabase.getInstance(context)
            mainSongsDir.mkdirs()
            
            // Set of directories to search
            val searchDirs = mutableSetOf<File>()
            // The songs folder is added first, and mutableSetOf keeps insertion order, so files
            // already there claim their names before same-named copies elsewhere.
            searchDirs.add(mainSongsDir)
            
            // Common public and package-specific folders
            context.getExternalFilesDir(null)?.let { if (it.exists()) searchDirs.add(it) }
            searchDirs.add(context.filesDir)
            
            val extStorage = Environment.getExternalStorageDirectory()
            if (extStorage != null && extStorage.exists()) {
                // These paths are added even if they do not exist; the loop below skips missing
                // ones.
                searchDirs.add(File(extStorage, "Android/data/${context.packageName}/files/songs"))
                searchDirs.add(File(extStorage, "Android/data/${context.packageName}/files"))
                searchDirs.add(File(extStorage, "SelroVo/songs"))
                searchDirs.add(File(extStorage, "SelroVo"))
                searchDirs.add(File(extStorage, "Download/SelroVo"))
                searchDirs.add(File(extStorage, "Download"))
                searchDirs.add(File(extStorage, "Music/Karaoke"))
            }
            
            // Get all existing filenames in database to avoid duplicates
            val existingFilenames = mutableSetOf<String>()
            
            val dbFile = context.getDatabasePath("karaoke_songs.db")
            // With no database file yet, the known-name set starts empty. Names are lowercased, so
            // duplicate checks ignore case.
            if (dbFile.exists()) {
                val sqliteWrapper = db.readableDatabase
                val cursor = sqliteWrapper.rawQuery("SELECT LOWER(filename) FROM songs", null)
                cursor.use {
                    while (it.moveToNext()) {
                        existingFilenames.add(it.getString(0))
                    }
                }
            }
            
            // Local codes are automatically assigned from 300000 up, past the cloud's standard
            // (to 99999), MTV and KTV codes, so they neither take a cloud song's code nor move
            // the cloud sync's starting code
            var nextAutoCode = maxOf(db.getMaxSongCode() + 1, 300_000)
            val newSongsToInsert = mutableListOf<Song>()
            
            for (dir in searchDirs) {
                if (!dir.exists() || !dir.isDirectory) continue
                val files = dir.listFiles() ?: continue
                for (file in files) {
                    if (file.isDirectory) continue
                    // Zero-length files are skipped, since they are treated as incomplete.
                    if (file.length() == 0L) continue
                    val filenameLower = file.name.lowercase()
                    val ext = file.extension.lowercase()
                    
                    // Only these extensions are imported; the match ignores case.
                    if (ext !in listOf("mid", "kar", "mp4", "mkv", "mp3", "wav", "avi", "webm")) continue
                    
                    // Skips names already in the database or already queued earlier in this scan.
                    if (filenameLower in existingFilenames) continue
                    
                    // A file outside the songs folder is copied in unless a non-empty file of the
                    // same name is already there; if the copy fails, the original location is
                    // recorded instead.
                    val destFile = if (file.parentFile?.canonicalPath != mainSongsDir.canonicalPath) {
                        val target = File(mainSongsDir, file.name)
                        if (!target.exists() || target.length() == 0L) {
                            try { file.copyTo(target, overwrite = true) } catch (e: Exception) {}
                        }
                        if (target.exists() && target.length() > 0L) target else file
                    } else {
                        file
                    }
                    
                    // Parse title, code, singer
                    val baseName = destFile.nameWithoutExtension.trim()
                    var code: Int? = null
                    var title = ""
                    var singer = "Local Upload"
                    
                    // Pattern match: Code + separator + Title + optional separator + Singer
                    val codeMatch = Regex("^(\\d{5,6})[\\s_\\-]+(.+)$").find(baseName)
                    if (codeMatch != null) {
                        code = codeMatch.groupValues[1].toIntOrNull()
                        val rest = codeMatch.groupValues[2].trim()
                        val parts = rest.split(Regex("[\\-_|]")).map { it.trim() }.filter { it.isNotBlank() }
                        if (parts.size >= 2) {
                            title = parts[0]
                            singer = parts[1]
                        } else if (parts.isNotEmpty()) {
                            title = parts[0]
                        }
                    } else {
                        // No leading code! Let's see if we can parse parts separated by -, _, or |
                        if (baseName.all { it.isDigit() }) {
                            code = baseName.toIntOrNull()
                            title = baseName
                        } else {
                            // "Title_Singer" is split into title and singer; a name with no
                            // separator becomes the title, and the singer stays "Local Upload".
                            val parts = baseName.split(Regex("[\\-_|]")).map { it.trim() }.filter { it.isNotBlank() }
                            if (parts.size >= 2) {
                                title = parts[0]
                                singer = parts[1]
                            } else {
                                title = baseName
                            }
                        }
                    }
                    
                    // The auto counter advances only when it is used, so parsed codes leave gaps
                    // in the auto sequence.
                    val finalCode = code ?: nextAutoCode
                    if (code == null) {
                        nextAutoCode++
                    }
                    
                    // For example, an empty base name with auto code 300000 becomes "Song 300000".
                    if (title.isBlank()) title = "Song $finalCode"
                    
                    // Title and singer are stored uppercased, and no language or style is passed.
                    val song = Song(
                        code = finalCode,
                        title = title.uppercase(),
                        singer = singer.uppercase(),
                        filename = destFile.name,
                        ext = ext,
                        size = destFile.length()
                    )
                    newSongsToInsert.add(song)
                    // Recording the name here stops the same file name in a later search folder
                    // from being queued twice.
                    existingFilenames.add(filenameLower)
                }
            }
            
            if (newSongsToInsert.isNotEmpty()) {
                // All found files go in one batch, so an exception before this point inserts
                // nothing and returns 0.
                totalImported += db.insertBatchSongs(newSongsToInsert)
                Log.i(TAG, "Scanned & imported $totalImported newly uploaded local song files!")
            }
        } catch (e: Exception) {
            Log.e(TAG, "scanLocalSongsDir error", e)
        }
        totalImported
    }
}

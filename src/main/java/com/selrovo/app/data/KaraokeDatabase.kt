/*
 * Keeps the app's karaoke songs, play history and soundfont list in one SQLite file, reached
 * through the process-wide helper from getInstance. Construction may first replace the local file
 * with a larger, newer copy from app-specific external storage. It then adds any missing song
 * columns and seeds two fixed songs. Each suspend operation moves to Dispatchers.IO, repeats that
 * copy check, runs parameterised SQL and maps rows through cursorToSong, which needs one fixed
 * column order. Song writes are mirrored into the songs_fts full-text table, which searchSongs
 * tries before LIKE matching, and errors become empty lists, zero, false or null.
 */
package com.selrovo.app.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DB_VERSION is passed to SQLiteOpenHelper, so onUpgrade runs whenever the opened file reports a
 * lower schema version, including a file just copied in from external storage.
 */
class KaraokeDatabase(private val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val TAG = "KaraokeDatabase"
        private const val DB_NAME = "karaoke_songs.db"
        private const val DB_VERSION = 2

        @Volatile
        private var instance: KaraokeDatabase? = null

        fun getInstance(context: Context): KaraokeDatabase {
            // The unlocked read returns an existing helper cheaply. The second check inside
            // synchronized stops two threads that both saw null from each building one. Only
            // applicationContext is stored, so the singleton holds no Activity or Service context.
            return instance ?: synchronized(this) {
                instance ?: KaraokeDatabase(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Closing and clearing under the same lock as getInstance means the next getInstance
         * builds a fresh helper, which runs the whole init sequence again: the external-copy
         * check, column migration and seeding.
         */
        fun resetInstance() {
            synchronized(this) {
                try {
                    instance?.close()
                } catch (e: Exception) {
                    // Ignore close exceptions
                }
                instance = null
            }
        }
    }

    init {
        // Copy the external DB (if present and newer) into the DB path before any reads occur.
        ensureDatabaseExists()
        // Ensure the songs table has the newer columns.
        migrateSchemaIfNeeded()
        // Seeding comes last because its insert names sector_pos, sector_size, language and style,
        // which migration has just made sure exist, and it also writes songs_fts.
        seedEssentialMtvSongsIfMissing()
    }

    /**
     * Inserts only the fixed songs whose codes are absent. A row already stored under 100001 or
     * 100002, with its favorite flag and play count, is therefore never overwritten by the INSERT
     * OR REPLACE in insertBatchSongsInternal.
     */
    private fun seedEssentialMtvSongsIfMissing() {
        try {
            // On a new file, writableDatabase creates the schema through onCreate before the
            // lookup runs.
            val db = writableDatabase
            val existing = mutableSetOf<Int>()
            db.rawQuery("SELECT code FROM songs WHERE code IN (100001, 100002)", null).use { c ->
                while (c.moveToNext()) existing.add(c.getInt(0))
            }
            val missing = mutableListOf<Song>()
            if (!existing.contains(100001)) {
                missing.add(Song(100001, "FAR AWAY", "NICKELBACK", "100001.mp4", "mp4", 17406641, 0, 0, "ENGLISH", "ROCK"))
            }
            if (!existing.contains(100002)) {
                missing.add(Song(100002, "SAD BUT TRUE", "METALLICA", "100002.mp4", "mp4", 25640672, 0, 0, "ENGLISH", "METAL"))
            }
            if (missing.isNotEmpty()) {
                insertBatchSongsInternal(missing)
                Log.i(TAG, "Seeded ${missing.size} MTV song(s) into range 100001+")
            }
        } catch (e: Exception) {
            // Failures are only logged, so construction never fails because of seeding.
            Log.w(TAG, "Notice seeding MTV songs: ${e.message}")
        }
    }

    private fun ensureDatabaseExists() {
        // This runs at construction and again at the start of every public operation. An external
        // file that qualifies later therefore replaces the live database on the next call.
        val dbPath = context.getDatabasePath(DB_NAME)

        // Find an external directory to copy from (if present)
        val externalDir = context.getExternalFilesDir(null) ?: context.filesDir
    // getExternalFilesDir returns null when shared storage is unavailable, and the app's internal
    // filesDir is then searched instead.
    val externalDb = File(externalDir, DB_NAME)

        // Decide when to (re)seed the DB: missing file, too small placeholder, or external DB both newer and larger
        val needSeed = if (!dbPath.exists() || dbPath.length() < 100_000L) {
            true
        } else if (externalDb.exists()) {
            externalDb.length() > dbPath.length() && externalDb.lastModified() > dbPath.lastModified()
        } else {
            false
        }

        // Needing a seed is not enough: the external file must also exist and exceed 1,000,000
        // bytes. A 50 KB local file facing a 500 KB external file is therefore kept as is.
        if (needSeed && externalDb.exists() && externalDb.length() > 1_000_000L) {
            dbPath.parentFile?.mkdirs()
            try {
                // An open connection is closed first so its file is not replaced underneath it; the
                // next access reopens the copied file, which is then migrated.
                close()
                externalDb.copyTo(dbPath, overwrite = true)
                Log.i(TAG, "Seeded database from ${externalDb.absolutePath} (${externalDb.length()} bytes)")
                // Migration runs right after the copy because the copied file may lack the newer
                // songs columns. Its writableDatabase access is also what reopens the database on
                // the new file.
                migrateSchemaIfNeeded()
            } catch (e: Exception) {
                // A failed copy is only printed, and the caller continues with whatever file is at
                // dbPath.
                e.printStackTrace()
            }
        }
    }

    private fun migrateSchemaIfNeeded() {
        try {
            val db = writableDatabase
            val existingColumns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(songs)", null).use { cursor ->
                while (cursor.moveToNext()) {
                    // Names are lowercased before comparison because SQLite column names ignore
                    // case, so a file that declares SECTOR_POS is not altered again.
                    existingColumns.add(cursor.getString(1).lowercase())
                }
            }
            // Each ALTER runs only when its column is missing, so once all four exist, calling
            // this on every construction changes nothing.
            if (!existingColumns.contains("sector_pos")) {
                db.execSQL("ALTER TABLE songs ADD COLUMN sector_pos INTEGER DEFAULT 0")
            }
            if (!existingColumns.contains("sector_size")) {
                db.execSQL("ALTER TABLE songs ADD COLUMN sector_size INTEGER DEFAULT 0")
            }
            if (!existingColumns.contains("language")) {
                db.execSQL("ALTER TABLE songs ADD COLUMN language TEXT DEFAULT ''")
            }
            if (!existingColumns.contains("style")) {
                db.execSQL("ALTER TABLE songs ADD COLUMN style TEXT DEFAULT ''")
            }
        } catch (e: Exception) {
            // Any failure is logged and leaves the schema as it was. This includes an ALTER
            // against a songs table that does not exist, where table_info returns no rows.
            Log.w(TAG, "Schema check / migration notice: ${e.message}")
        }
    }

    /**
     * Runs only for a file with no schema version yet. Every statement uses IF NOT EXISTS, so
     * tables and indexes already present in the file are kept.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // Songs table
        db?.execSQL("""CREATE TABLE IF NOT EXISTS songs (
    code INTEGER PRIMARY KEY,
    title TEXT NOT NULL,
    singer TEXT NOT NULL,
    filename TEXT NOT NULL,
    ext TEXT NOT NULL,
    size INTEGER NOT NULL,
    sector_pos INTEGER DEFAULT 0,
    sector_size INTEGER DEFAULT 0,
    language TEXT DEFAULT '',
    style TEXT DEFAULT '',
    is_favorite INTEGER DEFAULT 0,
    play_count INTEGER DEFAULT 0
)""")

        // History storage for song play logging
        db?.execSQL("""CREATE TABLE IF NOT EXISTS song_history (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    code INTEGER NOT NULL,
    title TEXT NOT NULL,
    singer TEXT NOT NULL,
    score INTEGER DEFAULT 0,
    timestamp INTEGER NOT NULL,
    date_formatted TEXT DEFAULT ''
)""")

        db?.execSQL("CREATE INDEX IF NOT EXISTS idx_songs_title ON songs(title)")
        db?.execSQL("CREATE INDEX IF NOT EXISTS idx_songs_singer ON songs(singer)")
        db?.execSQL("CREATE INDEX IF NOT EXISTS idx_songs_code ON songs(code)")

        // songs_fts stores its own copy of code, title and singer. insertBatchSongsInternal sets
        // each row's docid to the song code, which is the key searchSongs joins on.
        db?.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS songs_fts USING fts4(code, title, singer)")
    }

    /**
     * Delegates to migrateSchemaIfNeeded, which only adds columns and logs rather than throws. No
     * table is dropped or rebuilt, whatever oldVersion and newVersion are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Keep existing song data across version changes and only apply schema updates
        migrateSchemaIfNeeded()
    }

    // Maps a cursor row to a Song; trailing columns are optional
    private fun cursorToSong(c: Cursor): Song {
        // Columns 0 to 7 must be code, title, singer, filename, ext, size, is_favorite and
        // play_count, in that order, as every song SELECT here lists them. Reordering a query
        // silently swaps fields.
        val code = c.getInt(0)
        val title = c.getString(1)
        val singer = c.getString(2)
        val filename = c.getString(3)
        val ext = c.getString(4)
        val size = c.getLong(5)
        // Only the value 1 counts as a favorite. Android's getInt reads NULL as 0, so NULL, 0 and
        // any other number all give false.
        val isFav = c.getInt(6) == 1
        val playCount = c.getInt(7)

        // Optional columns, read only when present in the query
        val sectorPos = if (c.columnCount > 8 && !c.isNull(8)) c.getInt(8) else 0
        val sectorSize = if (c.columnCount > 9 && !c.isNull(9)) c.getInt(9) else 0
        val language = if (c.columnCount > 10 && !c.isNull(10)) c.getString(10) else ""
        val style = if (c.columnCount > 11 && !c.isNull(11)) c.getString(11) else ""

        return Song(code, title, singer, filename, ext, size, sectorPos, sectorSize, language, style, isFav, playCount)
    }

    /**
     * The flip happens inside one UPDATE, so NULL and 0 both become 1, and 1 becomes 0. The new
     * value is then read back rather than computed. An unknown code updates and reads nothing,
     * giving false, the same result as an error or a song that is now unfavorited.
     */
    suspend fun toggleFavorite(code: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.writableDatabase
            db.execSQL("UPDATE songs SET is_favorite = CASE WHEN is_favorite = 1 THEN 0 ELSE 1 END WHERE code = ?", arrayOf(code.toString()))
            var isNowFav = false
            db.rawQuery("SELECT is_favorite FROM songs WHERE code = ?", arrayOf(code.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    isNowFav = cursor.getInt(0) == 1
                }
            }
            return@withContext isNowFav
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }

    /**
     * Reads only rows with is_active = 1, ordered by sort_order and then name. A missing table or
     * column makes the query throw, and the list gathered so far, usually empty, is returned after
     * logging.
     */
    suspend fun getSoundFontsFromDb(): List<SoundFontItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<SoundFontItem>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            val query = "SELECT id, name, description, filename, file_size, is_default FROM soundfonts WHERE is_active = 1 ORDER BY sort_order ASC, name ASC"
            db.rawQuery(query, null).use { c ->
                while (c.moveToNext()) {
                    val id = c.getInt(0)
                    val name = c.getString(1)
                    // A NULL description becomes an empty string; name and filename are read
                    // without such a check.
                    val desc = if (!c.isNull(2)) c.getString(2) else ""
                    val filename = c.getString(3)
                    val fileSize = c.getLong(4)
                    val isDefault = c.getInt(5) == 1
                    
                    // The download address is built from the row id alone rather than read from
                    // the table.
                    val downloadUrl = "https://downloads.example/api/app/download/soundfont/$id"
                    val displaySize = SoundFontItem.formatBytes(fileSize)
                    
                    list.add(SoundFontItem(id, name, desc, filename, fileSize, displaySize, isDefault, downloadUrl))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading soundfonts from db: ${e.message}")
        }
        return@withContext list
    }

    /**
     * limit and offset are bound as strings, which SQLite accepts for LIMIT and OFFSET; limit 100
     * with offset 200 returns the third page. GROUP BY and seenCodes together keep one row per
     * code, but seenCodes only covers the current page.
     */
    suspend fun getFavoriteSongs(limit: Int = 100, offset: Int = 0): List<Song> = withContext(Dispatchers.IO) {
        val list = mutableListOf<Song>()
        val seenCodes = mutableSetOf<Int>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // Keep only one row per code
            val query = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE is_favorite = 1 GROUP BY code, LOWER(title) ORDER BY title ASC LIMIT ? OFFSET ?"
            db.rawQuery(query, arrayOf(limit.toString(), offset.toString())).use { c ->
                while (c.moveToNext()) {
                    val song = cursorToSong(c)
                    // add returns false for a code already taken from this cursor, so a later row
                    // with that code is skipped.
                    if (seenCodes.add(song.code)) list.add(song)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext list
    }

    suspend fun getFavoriteCount(): Int = withContext(Dispatchers.IO) {
        var count = 0
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // COUNT(DISTINCT code) agrees with the one-row-per-code pages of getFavoriteSongs.
            // Errors leave the count at 0.
            db.rawQuery("SELECT COUNT(DISTINCT code) FROM songs WHERE is_favorite = 1", null).use { c ->
                if (c.moveToFirst()) count = c.getInt(0)
            }
        } catch (e: Exception) {
            // ignore
        }
        return@withContext count
    }

    /**
     * Stores both the raw millisecond time, which getSongHistory sorts on, and a preformatted
     * string. Entries already written therefore keep their text if the device locale changes
     * later.
     */
    suspend fun addSongToHistory(code: Int, title: String, singer: String, score: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.writableDatabase
            val now = System.currentTimeMillis()
            // Human readable date and time
            val sdf = SimpleDateFormat("MMM dd, yyyy • hh:mm a", Locale.getDefault())
            val formattedDate = sdf.format(Date(now))
            
            // Every value is bound as a string. The INTEGER affinity of code, score and timestamp
            // stores those three as integers again.
            db.execSQL("INSERT INTO song_history (code, title, singer, score, timestamp, date_formatted) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf(code.toString(), title, singer, score.toString(), now.toString(), formattedDate))
            return@withContext true
        } catch (e: Exception) {
            e.printStackTrace()
            // false tells the caller nothing was written; the exception itself is only printed.
            return@withContext false
        }
    }

    /**
     * One song_history row. id is the AUTOINCREMENT key, and timestamp is the millisecond time set
     * by addSongToHistory.
     */
    data class HistoryItem(
        val id: Long,
        val code: Int,
        val title: String,
        val singer: String,
        val score: Int,
        val timestamp: Long,
        val dateFormatted: String
    ) {
        /**
         * %05d pads to at least five digits: 42 becomes 00042, while 123456 is left as 123456.
         */
        val codeFormatted: String get() = String.format("%05d", code)
    }

    /**
     * Newest plays come first. Page n of size limit starts at offset n times limit, and rows with
     * the same timestamp have no defined order between them.
     */
    suspend fun getSongHistory(limit: Int = 100, offset: Int = 0): List<HistoryItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<HistoryItem>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            val query = "SELECT id, code, title, singer, score, timestamp, date_formatted FROM song_history ORDER BY timestamp DESC LIMIT ? OFFSET ?"
            db.rawQuery(query, arrayOf(limit.toString(), offset.toString())).use {
                while (it.moveToNext()) {
                    list.add(
                        HistoryItem(
                            id = it.getLong(0),
                            code = it.getInt(1),
                            title = it.getString(2),
                            singer = it.getString(3),
                            score = it.getInt(4),
                            timestamp = it.getLong(5),
                            dateFormatted = it.getString(6) ?: ""
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext list
    }

    suspend fun getHistoryCount(): Int = withContext(Dispatchers.IO) {
        var count = 0
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // Counts every history row, so each repeated play of one song is counted separately.
            db.rawQuery("SELECT COUNT(*) FROM song_history", null).use {
                if (it.moveToFirst()) count = it.getInt(0)
            }
        } catch (e: Exception) {
            // Ignore
        }
        return@withContext count
    }

    // Returns the largest song code in the library, or 0 when the table is empty.
    suspend fun getMaxSongCode(): Int = withContext(Dispatchers.IO) {
        // An empty table gives 0 through COALESCE, and a failed query also leaves 0, so the caller
        // cannot tell the two apart.
        var maxCode = 0
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            db.rawQuery("SELECT COALESCE(MAX(code), 0) FROM songs", null).use { cursor ->
                if (cursor.moveToFirst()) maxCode = cursor.getInt(0)
            }
        } catch (e: Exception) {
            // Use default max
        }
        maxCode
    }

    /**
     * Returns the largest song code that is <= [maxAllowed], or 91718 when none exist.
     */
    suspend fun getMaxSongCodeCapped(maxAllowed: Int): Int = withContext(Dispatchers.IO) {
        // maxCode starts at SongSyncManager.FACTORY_BLOB_MAX_CODE, which is what a failed query
        // returns. The SQL's own fallback when no row qualifies is the literal 91718.
        var maxCode = SongSyncManager.FACTORY_BLOB_MAX_CODE
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // With codes 10, 500 and 100001 and a maxAllowed of 1000, the result is 500. With a
            // maxAllowed of 5 no row qualifies, and COALESCE yields 91718.
            db.rawQuery("SELECT COALESCE(MAX(code), 91718) FROM songs WHERE code <= ?", arrayOf(maxAllowed.toString())).use { cursor ->
                if (cursor.moveToFirst()) maxCode = cursor.getInt(0)
            }
        } catch (e: Exception) {
            // Use default max
        }
        maxCode
    }

    // Counts songs of the given type.
    suspend fun getTotalSongCount(type: String? = "all"): Int = withContext(Dispatchers.IO) {
        // type is matched ignoring case. null, "all" and any unrecognised value count every row,
        // and "favorites" counts rows rather than distinct codes.
        var count = 0
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // These category rules are repeated in searchSongs and getSongsByLetter and must
            // change together. Karaoke is any extension other than the four video ones. ktv is a
            // KTV style or language, or a code from 200000 to 299999. mtv is mp4 or mkv that is
            // not ktv. For example, code 250000 with ext mp4 counts as ktv, not mtv.
            val sql = when (type?.lowercase()) {
                "favorites" -> "SELECT COUNT(*) FROM songs WHERE is_favorite = 1"
                "karaoke" -> "SELECT COUNT(*) FROM songs WHERE LOWER(ext) NOT IN ('mp4', 'mkv', 'avi', 'webm')"
                "mtv" -> "SELECT COUNT(*) FROM songs WHERE LOWER(ext) IN ('mp4', 'mkv') AND (COALESCE(UPPER(style), '') != 'KTV' AND (code < 200000 OR code >= 300000))"
                "ktv" -> "SELECT COUNT(*) FROM songs WHERE UPPER(style) = 'KTV' OR UPPER(language) = 'KTV' OR (code >= 200000 AND code < 300000)"
                else -> "SELECT COUNT(*) FROM songs"
            }
            db.rawQuery(sql, null).use { c ->
                if (c.moveToFirst()) count = c.getInt(0)
            }
        } catch (e: Exception) {
            // Errors report 0, the same as an empty category.
            count = 0
        }
        return@withContext count
    }

    // Fetch a single exact song by its numeric code
    suspend fun getSongByCode(code: Int): Song? = withContext(Dispatchers.IO) {
        // Returns null both for an unknown code and after an error.
        var song: Song? = null
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            val query = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE code = ? LIMIT 1"
            db.rawQuery(query, arrayOf(code.toString())).use { c ->
                if (c.moveToFirst()) {
                    song = cursorToSong(c)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext song
    }

    /**
     * Picks one of three strategies from the trimmed query: an empty query browses, a digits-only
     * query matches code prefixes, and anything else uses full-text search with a LIKE fallback.
     * type narrows each strategy with the same category rules as getTotalSongCount.
     */
    suspend fun searchSongs(query: String, limit: Int = 100, offset: Int = 0, type: String = "all"): List<Song> = withContext(Dispatchers.IO) {
        val list = mutableListOf<Song>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // Because of trimming, a query of only spaces browses rather than searches.
            val q = query.trim()

            // Build an additional type-based WHERE clause.
            val typeClause = when (type.lowercase()) {
                "karaoke" -> " LOWER(ext) NOT IN ('mp4', 'mkv', 'avi', 'webm') "
                "ktv" -> " (UPPER(style) = 'KTV' OR UPPER(language) = 'KTV' OR (code >= 200000 AND code < 300000)) "
                "mtv" -> " LOWER(ext) IN ('mp4', 'mkv') AND (COALESCE(UPPER(style), '') != 'KTV' AND (code < 200000 OR code >= 300000)) "
                else -> ""
            }

            if (q.isEmpty()) {
                // Browse all mode - just list all songs directly
                val query = if (typeClause.isNotEmpty()) {
                    "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE $typeClause ORDER BY CASE WHEN title LIKE '#%' THEN 1 ELSE 0 END, title ASC LIMIT ? OFFSET ?"
                } else {
                    "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs ORDER BY CASE WHEN title LIKE '#%' THEN 1 ELSE 0 END, title ASC LIMIT ? OFFSET ?"
                }
                // The CASE puts titles starting with # after all others, and title order applies
                // within each group.
                db.rawQuery(query, arrayOf(limit.toString(), offset.toString())).use { c ->
                    while (c.moveToNext()) {
                        list.add(cursorToSong(c))
                    }
                }
            } else if (q.all { it.isDigit() }) {
                // Pure digit query means search by code prefix only
                val query = if (typeClause.isNotEmpty()) {
                    "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE (CAST(code AS TEXT) LIKE ? OR printf('%05d', code) LIKE ?) AND $typeClause ORDER BY code ASC LIMIT ? OFFSET ?"
                } else {
                    "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE (CAST(code AS TEXT) LIKE ? OR printf('%05d', code) LIKE ?) ORDER BY code ASC LIMIT ? OFFSET ?"
                }
                // The code is also matched as displayed, padded to five digits, so "00042" finds 42.
                db.rawQuery(query, arrayOf("$q%", "$q%", limit.toString(), offset.toString())).use { c ->
                    while (c.moveToNext()) {
                        // Rows come back in code order. For example, "12" matches 12, 120 and 1234
                        // through the unpadded form. isDigit also accepts non-ASCII digits, which
                        // match no code.
                        list.add(cursorToSong(c))
                    }
                }
            } else {
                // Strip quotes before building the FTS MATCH query and LIKE clauses
                val cleanedQ = q.replace("\"", "").replace("'", "")
                // Splits on runs of whitespace and drops blanks, so "far   away" gives the two
                // words far and away.
                val words = cleanedQ.split("\\s+".toRegex()).filter { it.isNotBlank() }
                // Each word becomes a prefix term, and FTS4 requires every space-separated term.
                // "far away" becomes far* away* and matches rows with words beginning with both.
                val ftsQuery = words.joinToString(" ") { "$it*" }
                
                // Text that FTS cannot parse throws here and is swallowed, leaving list empty for
                // the fallback.
                try {
                    // Join songs to apply the type filter
                    val ftsTypeClause = when (type.lowercase()) {
                        "karaoke" -> " AND LOWER(s.ext) NOT IN ('mp4', 'mkv', 'avi', 'webm') "
                        "ktv" -> " AND (UPPER(s.style) = 'KTV' OR UPPER(s.language) = 'KTV' OR (s.code >= 200000 AND s.code < 300000)) "
                        "mtv" -> " AND LOWER(s.ext) IN ('mp4', 'mkv') AND (COALESCE(UPPER(s.style), '') != 'KTV' AND (s.code < 200000 OR s.code >= 300000)) "
                        else -> ""
                    }
                    // Columns carry the s. prefix because songs_fts also has code, title and
                    // singer columns. The join depends on each FTS docid equalling a song code. No
                    // ORDER BY is given, so these results come in no specified order.
                    val ftsQueryStr = "SELECT s.code, s.title, s.singer, s.filename, s.ext, s.size, s.is_favorite, s.play_count, s.sector_pos, s.sector_size, s.language, s.style FROM songs_fts f JOIN songs s ON f.docid = s.code WHERE songs_fts MATCH ? $ftsTypeClause LIMIT ? OFFSET ?"
                    db.rawQuery(ftsQueryStr, arrayOf(ftsQuery, limit.toString(), offset.toString())).use { c ->
                        while (c.moveToNext()) {
                            list.add(cursorToSong(c))
                        }
                    }
                } catch (e: Exception) {
                    // Fallback to LIKE-based search if FTS MATCH fails
                }

                // The fallback also runs when FTS succeeds with zero rows. This includes a page
                // past the end of the FTS results, which the LIKE query then answers at the same
                // offset.
                if (list.isEmpty()) {
                    // LIKE fallback on title and singer
                    val wordClauses = words.joinToString(" AND ") {
                        "(title LIKE ? OR singer LIKE ?)"
                    }
                    // Each word must appear as a substring of title or of singer. For "far away",
                    // both far and away must appear, each in either field.
                    val likeArgs = mutableListOf<String>()
                    for (w in words) {
                        // The word is added twice, once for each placeholder in its clause. % and
                        // _ typed by the user are not escaped, so they act as LIKE wildcards.
                        likeArgs.add("%$w%")
                        likeArgs.add("%$w%")
                    }
                    // limit and offset follow all the word arguments, matching the order of the
                    // placeholders in likeQuery.
                    likeArgs.add(limit.toString())
                    likeArgs.add(offset.toString())
                    val likeQuery = if (typeClause.isNotEmpty()) {
                        "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE ($wordClauses) AND $typeClause LIMIT ? OFFSET ?"
                    } else {
                        "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE ($wordClauses) LIMIT ? OFFSET ?"
                    }
                    db.rawQuery(likeQuery, likeArgs.toTypedArray()).use { c ->
                        while (c.moveToNext()) {
                            list.add(cursorToSong(c))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure returns whatever rows were collected up to that point.
            e.printStackTrace()
        }
        return@withContext list
    }

    suspend fun getSongsByLetter(letter: Char, limit: Int = 100, offset: Int = 0, type: String = "all"): List<Song> = withContext(Dispatchers.IO) {
        val list = mutableListOf<Song>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // This typeClause starts with AND because it is appended after the title condition,
            // unlike the standalone clause in searchSongs.
            val typeClause = when (type.lowercase()) {
                "karaoke" -> " AND LOWER(ext) NOT IN ('mp4', 'mkv', 'avi', 'webm') "
                "ktv" -> " AND (UPPER(style) = 'KTV' OR UPPER(language) = 'KTV' OR (code >= 200000 AND code < 300000)) "
                "mtv" -> " AND LOWER(ext) IN ('mp4', 'mkv') AND (COALESCE(UPPER(style), '') != 'KTV' AND (code < 200000 OR code >= 300000)) "
                else -> ""
            }
            val query = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE title LIKE ? $typeClause ORDER BY title ASC LIMIT ? OFFSET ?"
            // SQLite LIKE ignores case for ASCII letters, so 'a' and 'A' both list titles starting
            // with a or A. A letter of % or _ acts as a wildcard.
            db.rawQuery(query, arrayOf("$letter%", limit.toString(), offset.toString())).use { c ->
                while (c.moveToNext()) {
                    list.add(cursorToSong(c))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext list
    }

    suspend fun findSongByTitleAndSinger(title: String, singer: String): Song? = withContext(Dispatchers.IO) {
        var song: Song? = null
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            val query = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE LOWER(TRIM(title)) = ? AND LOWER(TRIM(singer)) = ? LIMIT 1"
            // Both sides are trimmed and lowercased, so "  Far Away " matches "far away". When
            // several rows match, which one comes back is not defined.
            db.rawQuery(query, arrayOf(title.trim().lowercase(), singer.trim().lowercase())).use { c ->
                if (c.moveToFirst()) {
                    song = cursorToSong(c)
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return@withContext song
    }

    // Like findSongByTitleAndSinger, but only matches rows without a sector size or with a video extension.
    suspend fun findUploadedSongByTitleAndSinger(title: String, singer: String): Song? = withContext(Dispatchers.IO) {
        var song: Song? = null
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // ext is compared here without LOWER, so a row with an upper-case extension such as
            // MP4 qualifies only through the sector_size test.
            val query = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE (sector_size = 0 OR sector_size IS NULL OR ext IN ('mp4', 'mkv', 'webm', 'avi')) AND LOWER(TRIM(title)) = ? AND LOWER(TRIM(singer)) = ? LIMIT 1"
            db.rawQuery(query, arrayOf(title.trim().lowercase(), singer.trim().lowercase())).use { c ->
                if (c.moveToFirst()) {
                    song = cursorToSong(c)
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return@withContext song
    }

    suspend fun deleteSongByCode(code: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.writableDatabase
            // true means no exception was thrown, not that a row existed, so deleting an unknown
            // code also returns true.
            db.execSQL("DELETE FROM songs WHERE code = ?", arrayOf(code.toString()))
            try {
                // songs_fts is matched on its code column rather than its docid. A failure here
                // does not undo the songs delete above.
                db.execSQL("DELETE FROM songs_fts WHERE code = ?", arrayOf(code.toString()))
            } catch (e: Exception) {
                // Ignore if not present in FTS
            }
            return@withContext true
        } catch (e: Exception) {
            return@withContext false
        }
    }

    // Removes uploaded songs that repeat an earlier title+singer, optionally deleting their files
    suspend fun cleanupDuplicates(songsDir: File? = null): Int = withContext(Dispatchers.IO) {
        // Ordering by code ascending makes the lowest code the one that survives. If codes 100005
        // and 100009 have the same title and singer after trimming and lowercasing, 100009 is
        // deleted.
        var removedCount = 0
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.writableDatabase
            val seen = mutableSetOf<String>()
            // Codes are collected first and deleted only after the cursor is closed, so the table
            // is not changed while it is being read.
            val codesToDelete = mutableListOf<Pair<Int, String>>()
            val sql = "SELECT code, title, singer, filename FROM songs WHERE (sector_size = 0 OR sector_size IS NULL OR ext IN ('mp4', 'mkv', 'webm', 'avi')) ORDER BY code ASC"
            db.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) {
                    val code = c.getInt(0)
                    val title = c.getString(1).trim().lowercase()
                    val singer = c.getString(2).trim().lowercase()
                    val filename = c.getString(3)
                    val key = "$title||$singer"
                    if (seen.contains(key)) {
                        codesToDelete.add(Pair(code, filename))
                        continue
                    }
                    seen.add(key)
                }
            }
            // The deletions are not wrapped in a transaction. If one fails, the earlier ones stay,
            // and the number removed so far is returned.
            for ((dupCode, fname) in codesToDelete) {
                db.execSQL("DELETE FROM songs WHERE code = ?", arrayOf(dupCode.toString()))
                try {
                    db.execSQL("DELETE FROM songs_fts WHERE code = ?", arrayOf(dupCode.toString()))
                } catch (e: Exception) {
                    // Ignore if not present in FTS
                }
                if (songsDir != null) {
                    val dupFile = File(songsDir, fname)
                    if (dupFile.exists()) {
                        // The result of delete is not checked, so the log line below appears even
                        // if the file was not removed.
                        dupFile.delete()
                        Log.i(TAG, "Deleted duplicate song file: ${dupFile.name}")
                    }
                }
                removedCount++
            }
            if (removedCount > 0) {
                Log.i(TAG, "Removed $removedCount duplicate uploaded song(s)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "cleanupDuplicates error", e)
        }
        return@withContext removedCount
    }

    // Songs with codes above 91718 whose file is missing or empty in songsDir
    suspend fun getMissingStandaloneSongs(songsDir: File): List<Song> = withContext(Dispatchers.IO) {
        val missing = mutableListOf<Song>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // Codes up to 91718 are never examined. A song above that counts as missing when
            // songsDir/filename does not exist or has length 0.
            val sql = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE code > 91718 ORDER BY code ASC"
            db.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) {
                    val song = cursorToSong(c)
                    val file = File(songsDir, song.filename)
                    // For example, a 0-byte 100001.mp4 is reported, while a 17 MB one is skipped.
                    if (file.exists() && file.length() != 0L) continue
                    missing.add(song)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getMissingStandaloneSongs error: ${e.message}")
        }
        return@withContext missing
    }

    suspend fun insertOrUpdateSong(song: Song): Boolean = withContext(Dispatchers.IO) {
        // With a single song, a count above zero means its INSERT statement ran.
        return@withContext insertBatchSongsInternal(listOf(song)) > 0
    }

    suspend fun insertBatchSongs(songsList: List<Song>): Int = withContext(Dispatchers.IO) {
        // Runs the synchronous batch insert on the IO dispatcher and returns its count.
        return@withContext insertBatchSongsInternal(songsList)
    }

    /**
     * Not a suspend function, so construction can call it directly for seeding. The suspend
     * wrappers above run it on Dispatchers.IO.
     */
    fun insertBatchSongsInternal(songsList: List<Song>): Int {
        if (songsList.isEmpty()) return 0
        var insertedCount = 0
        return try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.writableDatabase
            // All song rows go in one transaction: either every row commits, or none do if an
            // exception occurs.
            db.beginTransaction()
            try {
                for (s in songsList) {
                    val favFlag = if (s.isFavorite) 1 else 0
                    // INSERT OR REPLACE replaces the whole row for an existing code. is_favorite
                    // and play_count therefore come from the Song passed in, not from the stored
                    // row.
                    db.execSQL(
                        "INSERT OR REPLACE INTO songs (code, title, singer, filename, ext, size, sector_pos, sector_size, language, style, is_favorite, play_count) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        arrayOf(s.code, s.title, s.singer, s.filename, s.ext, s.size, s.sectorPos, s.sectorSize, s.language, s.style, favFlag, s.playCount)
                    )
                    // insertedCount counts the statements run in this loop.
                    insertedCount++
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Keep the FTS4 search index in sync
            var ftsOk = false
            try {
                // The index is written in its own transaction, so a failure here leaves the
                // already committed song rows in place.
                db.beginTransaction()
                try {
                    for (s in songsList) {
                        // docid is set to the song code so searchSongs can join songs_fts to
                        // songs. OR REPLACE on that docid replaces the old text when a title or
                        // singer changes.
                        db.execSQL("INSERT OR REPLACE INTO songs_fts (docid, code, title, singer) VALUES (?, ?, ?, ?)",
                            arrayOf(s.code, s.code, s.title, s.singer))
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                ftsOk = true
            } catch (e: Exception) {
                // FTS4 update failed; will trigger rebuild below
            }

            // Full FTS4 rebuild when the incremental update failed
            if (!ftsOk) {
                // A full rewrite from songs replaces the failed incremental update.
                rebuildSearchIndex(db)
            }

            // Checkpoint the WAL
            try {
                db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            } catch (e: Exception) {
                // Ignore checkpoint failures
            }

            insertedCount
        } catch (e: Exception) {
            Log.e(TAG, "insertBatchSongs failed", e)
            // On an exception, the count reached so far is returned.
            insertedCount
        }
    }

    private fun rebuildSearchIndex(db: SQLiteDatabase) {
        try {
            // songs_fts keeps its own copy of the text, so every song is written into it again.
            db.execSQL("INSERT OR REPLACE INTO songs_fts (docid, code, title, singer) SELECT code, code, title, singer FROM songs")
            Log.i(TAG, "songs_fts rebuilt successfully")
        } catch (e: Exception) {
            Log.e(TAG, "songs_fts rebuild failed", e)
        }
    }

    // Get all distinct artist names with song counts, grouped case-insensitively.
    // Optional query filters by singer name; letter filters by first letter.
    suspend fun getArtistsGrouped(query: String = "", letter: Char? = null, limit: Int = 200, offset: Int = 0): List<Pair<String, Int>> = withContext(Dispatchers.IO) {
        val list = mutableListOf<Pair<String, Int>>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            val q = query.trim().lowercase()
            val args = mutableListOf<String>()
            // Example: a letter of 'b' becomes the pattern b%, which LIKE matches against names
            // starting with b or B.
            val condition = when {
                // A non-empty query takes precedence, and letter is then ignored. Only the
                // unfiltered branch excludes empty and 'unknown' singers; blank names from the
                // other branches are dropped below.
                q.isNotEmpty() -> {
                    args.add("%$q%")
                    "WHERE LOWER(singer) LIKE ?"
                }
                letter != null -> {
                    args.add("$letter%")
                    "WHERE UPPER(singer) LIKE ?"
                }
                else -> "WHERE singer != '' AND LOWER(singer) != 'unknown'"
            }
            args.add(limit.toString())
            args.add(offset.toString())
            // Grouping on LOWER(TRIM(singer)) merges "The Band" and " the band" into one entry,
            // whose shown name comes from one of the grouped rows. The count covers distinct codes
            // across all variants, and ORDER BY singer uses case-sensitive collation.
            val sql = "SELECT singer, COUNT(DISTINCT code) as song_count FROM songs $condition GROUP BY LOWER(TRIM(singer)) ORDER BY singer ASC LIMIT ? OFFSET ?"
            db.rawQuery(sql, args.toTypedArray()).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).trim()
                    val count = c.getInt(1)
                    // Blank names are dropped after LIMIT has been applied, so a page can hold
                    // fewer than limit entries.
                    if (name.isNotEmpty()) list.add(Pair(name, count))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext list
    }

    // Get songs by artist name (case-insensitive)
    suspend fun getSongsByArtist(artistName: String, limit: Int = 100, offset: Int = 0): List<Song> = withContext(Dispatchers.IO) {
        val list = mutableListOf<Song>()
        val seenCodes = mutableSetOf<Int>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // The match uses LOWER(TRIM(singer)), the same key getArtistsGrouped groups by, so a
            // name from that list returns songs for every spelling variant it merged.
            val sql = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE LOWER(TRIM(singer)) = ? GROUP BY code, LOWER(title) ORDER BY title ASC LIMIT ? OFFSET ?"
            db.rawQuery(sql, arrayOf(artistName.trim().lowercase(), limit.toString(), offset.toString())).use { c ->
                while (c.moveToNext()) {
                    val song = cursorToSong(c)
                    if (seenCodes.add(song.code)) list.add(song)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext list
    }

    // Get genres (styles) grouped from database
    suspend fun getGenresGrouped(): List<Pair<String, Int>> = withContext(Dispatchers.IO) {
        // Every song is loaded and classified in Kotlin, one row per code. The result is sorted by
        // a stable sort, so genres with equal counts keep the order in which they were first met.
        val rawCounts = mutableMapOf<String, Int>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            // Use style, then language; otherwise categorize by keywords in title and singer.
            val sql = "SELECT style, language, title, singer FROM songs GROUP BY code"
            db.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) {
                    val style = c.getString(0) ?: ""
                    val lang = c.getString(1) ?: ""
                    val title = c.getString(2) ?: ""
                    val singer = c.getString(3) ?: ""
                    
                    // Style takes precedence over language: a row with style jazz and language
                    // english counts under JAZZ.
                    val genreName = if (style.isNotBlank() && !style.equals("unknown", ignoreCase = true)) {
                        style.uppercase()
                    } else if (lang.isNotBlank() && !lang.equals("unknown", ignoreCase = true)) {
                        lang.uppercase()
                    } else {
                        // Auto mapping based on keywords in Title or Singer
                        val combined = "$title $singer".lowercase()
                        // The first rule that matches decides, by substring. A title containing
                        // both love and rock counts under ROCK & ALTERNATIVE, and one containing
                        // "popular" counts under POP HITS.
                        when {
                            combined.contains("opm") || combined.contains("tagalog") || combined.contains("bisaya") -> "OPM HITS"
                            combined.contains("rock") || combined.contains("metal") -> "ROCK & ALTERNATIVE"
                            combined.contains("love") || combined.contains("ballad") -> "LOVE SONGS & BALLADS"
                            combined.contains("dance") || combined.contains("remix") || combined.contains("disco") -> "DANCE & REMIX"
                            combined.contains("pop") -> "POP HITS"
                            combined.contains("acoustic") || combined.contains("country") -> "ACOUSTIC & COUNTRY"
                            else -> "GENERAL FAVORITES"
                        }
                    }

                    rawCounts[genreName] = (rawCounts[genreName] ?: 0) + 1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Sort by number of songs descending
        return@withContext rawCounts.toList().sortedByDescending { it.second }
    }

    // Get songs by genre name
    suspend fun getSongsByGenre(genreName: String, limit: Int = 100, offset: Int = 0): List<Song> = withContext(Dispatchers.IO) {
        // Tries an exact match of the upper-cased name against style or language first. Only when
        // that page is empty is getGenresGrouped's keyword rule rebuilt in SQL.
        val list = mutableListOf<Song>()
        val seenCodes = mutableSetOf<Int>()
        try {
            ensureDatabaseExists()
            val db = this@KaraokeDatabase.readableDatabase
            val genreUpper = genreName.uppercase()
            
            // First, try standard query
            val sql = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE UPPER(style) = ? OR UPPER(language) = ? GROUP BY code, LOWER(title) ORDER BY title ASC LIMIT ? OFFSET ?"
            db.rawQuery(sql, arrayOf(genreUpper, genreUpper, limit.toString(), offset.toString())).use { c ->
                while (c.moveToNext()) {
                    val song = cursorToSong(c)
                    if (seenCodes.add(song.code)) list.add(song)
                }
            }
            
            // Any row from the exact match ends the search, so style-based and keyword-based songs
            // are never mixed in one page.
            if (list.isNotEmpty()) return@withContext list
            
            // If no records exist with matching style/language, match by keywords
            // All keywords in getGenresGrouped's rule order.
            val keywords = listOf("opm", "tagalog", "bisaya", "rock", "metal", "love", "ballad", "dance", "remix", "disco", "pop", "acoustic", "country")
            val clauses = when (genreUpper) {
                "OPM HITS" -> listOf("opm", "tagalog", "bisaya")
                "ROCK & ALTERNATIVE" -> listOf("rock", "metal")
                "LOVE SONGS & BALLADS" -> listOf("love", "ballad")
                "DANCE & REMIX" -> listOf("dance", "remix", "disco")
                "POP HITS" -> listOf("pop")
                "ACOUSTIC & COUNTRY" -> listOf("acoustic", "country")
                "GENERAL FAVORITES" -> keywords
                else -> emptyList()
            }
            
            // An unknown genre name produces no clauses, so the result is an empty list.
            if (clauses.isNotEmpty()) {
                // As getGenresGrouped counts them: only songs without a style or language, each
                // under the first rule it matches, and those matching none under GENERAL FAVORITES.
                val like = { keyword: String -> "LOWER(title || ' ' || singer) LIKE '%$keyword%'" }
                val general = genreUpper == "GENERAL FAVORITES"
                val matched = if (general) "1" else clauses.joinToString(" OR ", transform = like)
                // excluded reproduces the first-rule-wins order. For LOVE SONGS & BALLADS it is
                // opm, tagalog, bisaya, rock and metal, so a title with both love and rock is left
                // to ROCK & ALTERNATIVE. For GENERAL FAVORITES, matched is always true and every
                // keyword is excluded. This holds only while keywords keeps getGenresGrouped's
                // order.
                val excluded = if (general) keywords else keywords.takeWhile { it !in clauses }
                val conditions = "($matched)${excluded.joinToString("") { " AND NOT ${like(it)}" }} AND " +
                    "(TRIM(COALESCE(style, '')) = '' OR LOWER(style) = 'unknown') AND (TRIM(COALESCE(language, '')) = '' OR LOWER(language) = 'unknown')"
                val matchSql = "SELECT code, title, singer, filename, ext, size, is_favorite, play_count, sector_pos, sector_size, language, style FROM songs WHERE $conditions GROUP BY code, LOWER(title) ORDER BY title ASC LIMIT ? OFFSET ?"
                db.rawQuery(matchSql, arrayOf(limit.toString(), offset.toString())).use { c ->
                    while (c.moveToNext()) {
                        val song = cursorToSong(c)
                        if (seenCodes.add(song.code)) list.add(song)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext list
    }

    /**
     * Imports songs from an index file on Dispatchers.IO, reporting progress via [onProgress].
     */
    suspend fun importFromIndexFile(indexFile: File, onProgress: (Int, Int) -> Unit = { _, _ -> }): Int = withContext(Dispatchers.IO) {
        // Delegates to importFromIndexFileStep and returns its result, passing onProgress on
        // unchanged.
        return@withContext this@KaraokeDatabase.importFromIndexFileStep(indexFile, onProgress)
    }

}

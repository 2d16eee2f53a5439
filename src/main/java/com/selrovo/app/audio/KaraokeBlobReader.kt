package com.selrovo.app.audio

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object KaraokeBlobReader {

    private const val TAG = "KaraokeBlobReader"
    private const val SECTOR_SIZE = 2048

    // 32-byte AES key
    private val AES_KEY_BYTES = ByteArray(32)

    private val AES_IV_BYTES = "JtNpObAv6714@*#&".toByteArray(Charsets.US_ASCII)

    private val BLOB_FILE_NAMES = listOf("selrovo.blob", "karaokeproblob", "shubblob", "megmid")
    private val INDEX_FILE_NAMES = listOf("selrovo.idx", "karaokeproidx", "shubidx", "megidx")

    @Volatile
    private var cachedBlobFile: File? = null

    fun getBlobFile(context: Context): File? {
        if (cachedBlobFile?.exists() == true && cachedBlobFile!!.length() > 1_000_000L) return cachedBlobFile
        
        val dirsToCheck = mutableListOf<File>()
        context.getExternalFilesDir(null)?.let { dirsToCheck.add(it) }
        dirsToCheck.add(context.filesDir)
        try { context.getExternalFilesDirs(null)?.filterNotNull()?.forEach { dirsToCheck.add(it) } } catch (e: Exception) {}

        for (dir in dirsToCheck) {
            for (name in BLOB_FILE_NAMES) {
                val f = File(dir, name)
                if (f.exists() && f.length() > 10_000_000L) { // > 10MB
                    cachedBlobFile = f
                    Log.i(TAG, "Found Karaoke Pro Blob container at: ${f.absolutePath} (${f.length()} bytes)")
                    return f
                }
            }
        }
        return null
    }

    fun getIndexFile(context: Context): File? {
        val dirsToCheck = mutableListOf<File>()
        context.getExternalFilesDir(null)?.let { dirsToCheck.add(it) }
        dirsToCheck.add(context.filesDir)
        try { context.getExternalFilesDirs(null)?.filterNotNull()?.forEach { dirsToCheck.add(it) } } catch (e: Exception) {}

        for (dir in dirsToCheck) {
            for (name in INDEX_FILE_NAMES) {
                val idx = File(dir, name)
                if (idx.exists() && idx.length() > 500_000L) { // > 500KB indicator
                    Log.i(TAG, "Found Karaoke Pro Index at: ${idx.absolutePath} (${idx.length()} bytes)")
                    return idx
                }
            }
        }
        return null
    }

    /**
     * Migrates existing public-storage Karaoke Pro files/folders into the app's own
     * storage (context.getExternalFilesDir, or filesDir as fallback), and deletes the
     * public copies.
     */
    fun purgeAndMigrateLegacyPublicStorage(context: Context) {
        try {
            val secureContainerDir = context.getExternalFilesDir(null) ?: context.filesDir
            
            val legacyPublicFolders = listOf(
                File(Environment.getExternalStorageDirectory(), "SelroVo"),
                File(Environment.getExternalStorageDirectory(), "SongHub")
            )

            for (legacyDir in legacyPublicFolders) {
                if (legacyDir.exists() && legacyDir.isDirectory) {
                    Log.w(TAG, "Detected legacy exposed directory at ${legacyDir.absolutePath}. Migrating to secure sandbox...")
                    
                    // Every file of the folder tree, so files inside subfolders are copied too
                    val children = legacyDir.listFiles()?.flatMap { it.walkTopDown().filter { f -> f.isFile }.toList() }
                    var failed = false
                    if (children != null) {
                        for (child in children) {
                            val destFile = File(secureContainerDir, child.toRelativeString(legacyDir))
                            // Only copy if missing in the target directory or smaller there
                            if (!destFile.exists() || destFile.length() < child.length()) {
                                try {
                                    child.copyTo(destFile, overwrite = true)
                                    Log.i(TAG, "Migrated ${child.name} to secure sandbox")
                                } catch (e: Exception) {
                                    Log.e(TAG, "Failed migrating ${child.name}: ${e.message}")
                                    failed = true
                                }
                            }
                        }
                    }
                    
                    // Delete the exposed directory, but only once every file in it was copied
                    if (!failed) {
                        legacyDir.deleteRecursively()
                        Log.i(TAG, "Deleted legacy exposed directory: ${legacyDir.absolutePath}")
                    }
                }
            }

            // Loose legacy files in the storage root
            val legacyLooseFiles = listOf(
                "karaoke_songs.db",
                "selrovo.blob",
                "selrovo.idx",
                "karaokeproblob",
                "karaokeproidx"
            )

            val extStorage = Environment.getExternalStorageDirectory()
            for (looseName in legacyLooseFiles) {
                val looseFile = File(extStorage, looseName)
                if (looseFile.exists() && looseFile.isFile) {
                    val destFile = File(secureContainerDir, looseName)
                    if (!destFile.exists() || destFile.length() < looseFile.length()) {
                        try {
                            looseFile.copyTo(destFile, overwrite = true)
                        } catch (e: Exception) {
                            // Kept in place when it could not be copied
                            Log.e(TAG, "Failed migrating $looseName: ${e.message}")
                            continue
                        }
                    }
                    // Delete the exposed file
                    looseFile.delete()
                    Log.i(TAG, "Deleted loose exposed file: ${looseFile.absolutePath}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error purging legacy public storage: ${e.message}")
        }
    }

    fun isBlobAvailable(context: Context): Boolean {
        return getBlobFile(context) != null
    }

    fun readMidi(context: Context, sectorPos: Int, sectorSize: Int): ByteArray? {
        val blobFile = getBlobFile(context) ?: run {
            Log.e(TAG, "Blob file not found in storage")
            return null
        }

        if (sectorSize <= 0) {
            Log.e(TAG, "Invalid sector size: $sectorSize")
            return null
        }

        try {
            val offset = sectorPos.toLong() * SECTOR_SIZE.toLong()
            val blockSize = sectorSize * SECTOR_SIZE
            val buffer = ByteArray(blockSize)

            RandomAccessFile(blobFile, "r").use { raf ->
                raf.seek(offset)
                raf.readFully(buffer)
            }

            return processBlobMidiBlock(buffer)
        } catch (e: Exception) {
            Log.e(TAG, "Error reading MIDI from blob at sector $sectorPos (size $sectorSize)", e)
            return null
        }
    }

    fun processBlobMidiBlock(data: ByteArray): ByteArray? {
        if (data.size < 13) {
            Log.e(TAG, "Data too small for MKMD header: ${data.size} bytes")
            return null
        }

        // Check for MKMD magic: 'M' 'K' 'M' 'D'
        if (data[0] == 'M'.code.toByte() && data[1] == 'K'.code.toByte() &&
            data[2] == 'M'.code.toByte() && data[3] == 'D'.code.toByte()) {
            
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val version = bb.get(4).toInt() and 0xFF
            if (version != 1) {
                Log.e(TAG, "Unsupported MKMD container version: $version")
                return null
            }

            val uncompressedLen = bb.getInt(5)
            val payloadLen = bb.getInt(9)

            if (payloadLen <= 0 || uncompressedLen <= 0) {
                Log.e(TAG, "Invalid block lengths: uncompressed=$uncompressedLen, payload=$payloadLen")
                return null
            }

            // Align encrypted length to AES block size (16 bytes)
            val alignedLen = (payloadLen + 15) and 15.inv()
            if (13 + alignedLen > data.size) {
                Log.e(TAG, "Ciphertext bounds exceeded: 13 + $alignedLen > ${data.size}")
                return null
            }

            // Decrypt AES-256-CBC
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            val keySpec = SecretKeySpec(AES_KEY_BYTES, "AES")
            val ivSpec = IvParameterSpec(AES_IV_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            val decrypted = cipher.doFinal(data, 13, alignedLen)

            // Inflate raw deflate data (nowrap = true)
            val inflater = Inflater(true)
            inflater.setInput(decrypted, 0, payloadLen)
            val uncompressed = ByteArray(uncompressedLen)
            val actualInflated = try { inflater.inflate(uncompressed) } finally { inflater.end() }

            if (actualInflated != uncompressedLen) {
                Log.w(TAG, "Inflated bytes ($actualInflated) differed from header uncompressed length ($uncompressedLen)")
            }

            // Verify plaintext has 'MThd'
            if (uncompressed.size >= 4 && uncompressed[0] == 'M'.code.toByte() && uncompressed[1] == 'T'.code.toByte() &&
                uncompressed[2] == 'h'.code.toByte() && uncompressed[3] == 'd'.code.toByte()) {
                return uncompressed
            } else {
                Log.e(TAG, "Decompressed payload does not have MThd magic")
                return uncompressed // returned anyway
            }
        }

        // Without MKMD, accept a block that is already plain MIDI ('MThd')
        if (data[0] == 'M'.code.toByte() && data[1] == 'T'.code.toByte() &&
            data[2] == 'h'.code.toByte() && data[3] == 'd'.code.toByte()) {
            return data
        }

        Log.e(TAG, "Invalid magic in block header: ${String(data, 0, 4, Charsets.US_ASCII)}")
        return null
    }
}

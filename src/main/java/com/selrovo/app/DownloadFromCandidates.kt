/*
 * Builds an ordered list of download URLs across candidate servers and tries each until one
 * succeeds, returning whether any did.
 */
package com.selrovo.app

import com.selrovo.app.data.Song

import java.io.File

internal fun MainActivity.downloadFromCandidates(
    candidateBases: List<String>,
    song: Song,
    destFile: File
): Boolean {
    var downloaded = false
    val urlsToTry = mutableListOf<String>()
    // URLs go server by server, each song file followed by any fallback, so an empty candidate
    // list returns false.
    for (baseUrl in candidateBases) {
        urlsToTry.add("$baseUrl/api/app/songs/file/${song.filename}")
        // Two song codes get an extra fallback file on each server
        if (song.code == 100001) {
            urlsToTry.add("$baseUrl/api/app/songs/file/91719.mp4")
        } else if (song.code == 100002) {
            urlsToTry.add("$baseUrl/api/app/songs/file/91720.mp4")
        }
    }

    for (downloadUrl in urlsToTry) {
        if (downloadSingleSongFile(downloadUrl, destFile)) {
            downloaded = true
            break
        }
    }
    return downloaded
}

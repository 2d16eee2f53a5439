/*
 * Looks up the song for a typed code and updates the preview line on the main thread: green title
 * and singer on a match, red fixed text for an unmatched code of five or more characters, and
 * hidden otherwise.
 */
package com.selrovo.app

import android.graphics.Color
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainActivity.updateOsdDisplay(codeInt: Int?, currentCode: String) {
    CoroutineScope(Dispatchers.Main).launch {
        // A null codeInt throws here inside the launched coroutine, so callers must pass a parsed
        // code.
        val song = db.getSongByCode(codeInt!!)
        // Ignore the result if the typed code changed while the lookup was running
        if (osdCode == currentCode) {
            // A miss stores null here, which clears any song matched for an earlier code.
            osdMatchedSong = song
            if (song != null) {
                binding.tvOsdSongPreview.visibility = View.VISIBLE
                binding.tvOsdSongPreview.text = "${song.title} • ${song.singer}"
                binding.tvOsdSongPreview.setTextColor(Color.parseColor("#00E676"))
            } else if (osdCode.length >= 5) {
                binding.tvOsdSongPreview.visibility = View.VISIBLE
                binding.tvOsdSongPreview.text = "WALA SA LISTAHAN"
                binding.tvOsdSongPreview.setTextColor(Color.parseColor("#FF1744"))
            } else {
                binding.tvOsdSongPreview.visibility = View.GONE
            }
        }
    }
}

/*
 * Shows TmdbMovie series as cards with an uppercased title, a season badge, a My List heart backed
 * by CinemaMyListManager and a backdrop image. Each image is looked up first in a shared in-memory
 * cache, then in a per-URL file under the app cache directory, and last is downloaded on an IO
 * thread. A download is written to a temp file and renamed before decoding. The bitmap then enters
 * the memory cache and is shown only if the view still carries that URL as its tag. Card taps go
 * to the constructor's callback, and updateData swaps the whole list.
 */
package com.selrovo.app.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.R
import com.selrovo.app.data.CinemaMyListManager
import com.selrovo.app.data.TmdbMovie

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Series card adapter with backdrop thumbnails, a season badge label
 * and a heart toggle for My List.
 */
class CinemaSeriesAdapter(
    private var series: List<TmdbMovie>,
    private val onMovieClick: (TmdbMovie) -> Unit
) : RecyclerView.Adapter<CinemaSeriesAdapter.ViewHolder>() {

    companion object {
        // In-memory cache of card backdrop/poster images, keyed by URL, sized in KB to 1/16 of the
        // heap with the least recently used evicted
        private val backdropCache = bitmapCache()
    }

    /**
     * Coroutines launched here resume on the main thread, so the view updates after withContext
     * run on the UI thread.
     */
    private val imageScope = CoroutineScope(Dispatchers.Main + Job())

    fun updateData(newSeries: List<TmdbMovie>) {
        // Keeps the first item per id: for ids [1, 2, 1] the list becomes [1, 2], so one series
        // never gets two cards.
        series = newSeries.distinctBy { it.id }
        // Signals a full change, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cinenova_series, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(series[position])
    }

    override fun getItemCount(): Int = series.size

    /**
     * Declared inner so bind can reach the adapter's imageScope and onMovieClick. btnHeart is
     * nullable and every use is null-safe, so a layout without the heart view skips favourites
     * entirely.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutCard: View = itemView.findViewById(R.id.layoutSeriesCard)
        val ivBackdrop: ImageView = itemView.findViewById(R.id.ivSeriesBackdrop)
        private val tvSeasonBadge: TextView = itemView.findViewById(R.id.tvSeriesSeasonBadge)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvSeriesTitle)
        private val btnHeart: TextView? = itemView.findViewById(R.id.btnSeriesHeart)

        fun bind(movie: TmdbMovie) {
            tvTitle.text = movie.title.uppercase()
            tvSeasonBadge.text = movie.seriesSeasonBadge

            // Determine Favorite State from CinemaMyListManager
            val isFav = CinemaMyListManager.isFavorite(itemView.context, movie.id)
            
            btnHeart?.text = if (isFav) "❤️" else "♡"

            btnHeart?.setOnClickListener {
                // The label and toast follow the state toggleFavorite returns, not the isFav value
                // read at bind time.
                val newFav = CinemaMyListManager.toggleFavorite(itemView.context, movie)
                btnHeart?.text = if (newFav) "❤️" else "♡"
                val msg = if (newFav) "❤️ Saved to My List" else "Removed from My List"
                Toast.makeText(itemView.context, msg, Toast.LENGTH_SHORT).show()
            }

            // Load backdrop or poster fallback asynchronously (memory, then disk, then network)
            val bUrl = movie.backdropUrl ?: movie.posterUrl
            // Cleared and tagged with this series' URL, so a load finishing after a rebind is not
            // shown. With no backdrop or poster URL, no load is attempted.
            ivBackdrop.tag = bUrl
            ivBackdrop.setImageDrawable(null)
            if (!bUrl.isNullOrBlank()) {
                // A memory hit is shown at once on the main thread, with no coroutine launched.
                val cached = backdropCache[bUrl]
                if (cached != null) {
                    ivBackdrop.setImageBitmap(cached)
                } else {
                    imageScope.launch {
                        val bmp = withContext(Dispatchers.IO) {
                            var conn: HttpURLConnection? = null
                            try {
                                val posterDir = File(itemView.context.cacheDir, "tmdb_posters")
                                posterDir.mkdirs()
                                // The file name is the URL's decimal hashCode, which can be
                                // negative, for example "-12345.png".
                                val safeHash = bUrl.hashCode().toString()
                                val diskFile = File(posterDir, "$safeHash.png")
                                // An empty file counts as missing. A file that fails to decode
                                // falls through to the network.
                                if (diskFile.exists() && diskFile.length() > 0L) {
                                    val diskBmp = BitmapFactory.decodeFile(diskFile.absolutePath)
                                    if (diskBmp != null) return@withContext diskBmp
                                }
                                conn = URL(bUrl).openConnection() as HttpURLConnection
                                // Timeouts are in milliseconds: 4 s to connect and 6 s per read.
                                conn.connectTimeout = 4000
                                conn.readTimeout = 6000
                                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                                // Any status other than 200 yields null, so nothing is cached and
                                // the view stays empty.
                                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                    // The body goes to a .tmp file first, so the .png checked by
                                    // later binds only ever appears through the rename below.
                                    val tempFile = File(posterDir, "$safeHash.tmp")
                                    conn.inputStream.use { input ->
                                        FileOutputStream(tempFile).use { output ->
                                            input.copyTo(output)
                                        }
                                    }
                                    if (tempFile.exists() && tempFile.length() > 0L) {
                                        if (diskFile.exists()) diskFile.delete()
                                        tempFile.renameTo(diskFile)
                                        BitmapFactory.decodeFile(diskFile.absolutePath)
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                // Any network, file or URL error also yields null.
                                null
                            } finally {
                                // On a disk hit conn is still null, so this does nothing.
                                conn?.disconnect()
                            }
                        }
                        if (bmp != null) {
                            // Cached even if the holder has since been rebound, so a later bind of
                            // the same URL hits memory.
                            backdropCache.put(bUrl, bmp)
                            if (ivBackdrop.tag == bUrl) ivBackdrop.setImageBitmap(bmp)
                        }
                    }
                }
            }

            // Set again on every bind, so a recycled holder reports the series it currently shows.
            layoutCard.setOnClickListener {
                onMovieClick(movie)
            }
        }
    }
}

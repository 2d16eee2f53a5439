/*
 * Shows trending movies as cards with an uppercased title, a genre subtitle, a heart toggle for
 * the favorites list and a poster. A poster is looked for in the shared memory cache first, then
 * in a file under the app cache directory, and only then downloaded over HTTP. The disk and
 * network work runs on the IO dispatcher, and the bitmap is applied back on the main thread.
 * updateData swaps in a new list with repeated movie ids removed and redraws every card.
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
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The movies list is replaced only through updateData, and onMovieClick receives the movie of
 * whichever card was tapped.
 */
class CinemaTrendingAdapter(
    private var movies: List<TmdbMovie>,
    private val onMovieClick: (TmdbMovie) -> Unit
) : RecyclerView.Adapter<CinemaTrendingAdapter.ViewHolder>() {

    companion object {
        /**
         * Shared by every adapter instance through the companion and keyed by poster URL, so a
         * poster decoded once is reused until evicted. Sized in KB to 1/16 of the heap, least
         * recently used evicted first.
         */
        private val posterCache = bitmapCache()
    }

    /**
     * Coroutines start on the main thread, so view updates after withContext(Dispatchers.IO) need
     * no further thread switch.
     */
    private val imageScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * This is an inner class so bind can reach the adapter's imageScope and onMovieClick.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutCard: View = itemView.findViewById(R.id.layoutTrendingCard)
        val ivPoster: ImageView = itemView.findViewById(R.id.ivTrendingPoster)
        val tvFallback: TextView = itemView.findViewById(R.id.tvTrendingFallback)
        private val tvOverlayTitle: TextView = itemView.findViewById(R.id.tvTrendingOverlayTitle)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tvTrendingSubtitle)
        // This view may be missing from the layout, and every use is null-safe, so a card without
        // a heart still binds.
        private val btnHeart: TextView? = itemView.findViewById(R.id.btnTrendingHeart)

        fun bind(movie: TmdbMovie) {
            // Locale.ROOT makes the uppercasing the same whatever the device language is.
            tvOverlayTitle.text = movie.title.uppercase(Locale.ROOT)
            tvSubtitle.text = movie.genresSubtitle

            // Setup Heart Favorite indicator
            val isFav = CinemaMyListManager.isFavorite(itemView.context, movie.id)
            btnHeart?.text = if (isFav) "❤️" else "♡"
            btnHeart?.setOnClickListener {
                // toggleFavorite returns the new state, which drives both the icon and the toast.
                val newFav = CinemaMyListManager.toggleFavorite(itemView.context, movie)
                btnHeart.text = if (newFav) "❤️" else "♡"
                Toast.makeText(itemView.context, if (newFav) "❤️ Saved to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
            }

            val pUrl = movie.posterUrl
            // The URL this card is bound to; a download finishing after a rebind is not shown.
            ivPoster.tag = pUrl
            // A null or blank URL skips every cache and shows the fallback text.
            if (!pUrl.isNullOrBlank()) {
                // A memory hit is applied at once, without starting a coroutine.
                val cached = posterCache[pUrl]
                if (cached != null) {
                    ivPoster.setImageBitmap(cached)
                    ivPoster.visibility = View.VISIBLE
                    tvFallback.visibility = View.GONE
                } else {
                    // Show the fallback while loading
                    ivPoster.visibility = View.GONE
                    tvFallback.visibility = View.VISIBLE
                    // The coroutine may finish after this holder has been rebound to another
                    // movie, which the tag check below handles.
                    imageScope.launch {
                        val bmp = withContext(Dispatchers.IO) {
                            var conn: HttpURLConnection? = null
                            // Any exception during disk or network work makes the result null, and
                            // the connection is closed in finally either way.
                            try {
                                // Disk cache of downloaded posters
                                val cacheDir = File(itemView.context.cacheDir, "tmdb_posters")
                                if (!cacheDir.exists()) cacheDir.mkdirs()

                                // The file name comes from the URL's hashCode, so a hash of -42
                                // gives "-42.png" and the same URL always finds the same file.
                                val safeFilename = pUrl.hashCode().toString() + ".png"
                                val diskFile = File(cacheDir, safeFilename)
                                // An empty file counts as missing, and a file that fails to decode
                                // falls through to a fresh download.
                                if (diskFile.exists() && diskFile.length() > 0L) {
                                    val loaded = BitmapFactory.decodeFile(diskFile.absolutePath)
                                    if (loaded != null) return@withContext loaded
                                }

                                // Download to temporary file
                                val url = URL(pUrl)
                                conn = url.openConnection() as HttpURLConnection
                                // Both timeouts are in milliseconds: 4 s to connect and 6 s to
                                // read.
                                conn.connectTimeout = 4000
                                conn.readTimeout = 6000
                                conn.setRequestProperty("User-Agent", "Mozilla/5.0")

                                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                    // Writing to a temporary file first means the final file
                                    // appears only after a complete, non-empty copy.
                                    val tempFile = File(cacheDir, pUrl.hashCode().toString() + ".tmp")
                                    conn.inputStream.use { input ->
                                        FileOutputStream(tempFile).use { output ->
                                            input.copyTo(output)
                                        }
                                    }
                                    if (tempFile.exists() && tempFile.length() > 0L) {
                                        // Any old file is deleted first so the rename can take its
                                        // name.
                                        if (diskFile.exists()) diskFile.delete()
                                        tempFile.renameTo(diskFile)
                                        // Bytes that are not an image decode to null, which leaves
                                        // the fallback in place.
                                        BitmapFactory.decodeFile(diskFile.absolutePath)
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Exception) { null } finally { conn?.disconnect() }
                        }

                        // A failed load is not retried until the card is bound again.
                        if (bmp != null) {
                            // The bitmap is cached even if the card was rebound, so the next bind
                            // for this URL is a memory hit.
                            posterCache.put(pUrl, bmp)
                            if (ivPoster.tag == pUrl) {
                                ivPoster.setImageBitmap(bmp)
                                ivPoster.visibility = View.VISIBLE
                                tvFallback.visibility = View.GONE
                            }
                        }
                    }
                }
            } else {
                ivPoster.visibility = View.GONE
                tvFallback.visibility = View.VISIBLE
            }

            layoutCard.setOnClickListener { onMovieClick(movie) }
        }
    }

    /**
     * distinctBy keeps the first movie for each id, so ids [5, 7, 5] become [5, 7].
     */
    fun updateData(newMovies: List<TmdbMovie>) {
        movies = newMovies.distinctBy { it.id }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cinenova_trending, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(movies[position])
    }

    override fun getItemCount() = movies.size
}

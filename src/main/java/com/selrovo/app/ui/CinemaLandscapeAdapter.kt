/*
 * Shows movies as landscape cards in a RecyclerView and loads each card's backdrop image off the
 * main thread. Binding fills the text, then looks for the image in a memory cache shared by all
 * adapter instances, then in a file under the app cache directory, then over HTTP. A downloaded
 * image is saved to disk and put in the memory cache. It is shown only if the view's tag still
 * holds the same URL, because RecyclerView reuses views while loads are still running.
 */
package com.selrovo.app.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.R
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

class CinemaLandscapeAdapter(
    private var movies: List<TmdbMovie>,
    private val onMovieClick: (TmdbMovie) -> Unit
) : RecyclerView.Adapter<CinemaLandscapeAdapter.ViewHolder>() {

    /**
     * Coroutines start on the main thread, so the view can be updated after
     * withContext(Dispatchers.IO) returns.
     */
    private val imageScope = CoroutineScope(Dispatchers.Main + Job())

    fun updateData(newMovies: List<TmdbMovie>) {
        // Keeps the first movie for each id, so [A(1), B(2), C(1)] becomes [A, B].
        movies = newMovies.distinctBy { it.id }
        notifyDataSetChanged()
    }

    /**
     * Inner so that bind can reach imageScope and onMovieClick.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutCard: View = itemView.findViewById(R.id.layoutLandscapeCard)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvLandscapeTitle)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tvLandscapeSubtitle)
        private val tvBadge: TextView = itemView.findViewById(R.id.tvLandscapeBadge)
        val ivBackdrop: ImageView = itemView.findViewById(R.id.ivLandscapeBackdrop)
        private val pbProgress: ProgressBar = itemView.findViewById(R.id.pbCardProgress)

        fun bind(movie: TmdbMovie) {
            tvTitle.text = movie.title
            tvSubtitle.text = "⭐ ${movie.voteAverage} • ${movie.releaseYear}"
            
            // Playback quality / duration mocked
            tvBadge.text = if (movie.mediaType == "tv") "EP 1 • 42m" else "HD • 120m"
            // A new random value from 30 to 90 is drawn on every bind, so it changes when the card
            // is rebound.
            pbProgress.progress = (30..90).random()

            // Backdrop loading
            val bUrl = movie.backdropUrl ?: movie.posterUrl
            // Cleared and tagged with this movie's URL, so a load finishing after a rebind is not shown
            ivBackdrop.tag = bUrl
            ivBackdrop.setImageDrawable(null)
            // With a null or blank URL the image stays empty and nothing is loaded.
            if (!bUrl.isNullOrBlank()) {
                val cached = backdropCache[bUrl]
                if (cached != null) {
                    ivBackdrop.setImageBitmap(cached)
                } else {
                    imageScope.launch {
                        val bmp = withContext(Dispatchers.IO) {
                            var conn: HttpURLConnection? = null
                            try {
                                // Disk fallback, keyed by the URL's hashCode, so a URL seen before
                                // loads without network.
                                val posterDir = File(itemView.context.cacheDir, "tmdb_posters")
                                posterDir.mkdirs()
                                val safeHash = bUrl.hashCode().toString()
                                val diskFile = File(posterDir, "$safeHash.png")
                                
                                // An empty file is skipped. A file that fails to decode falls
                                // through to a new download.
                                if (diskFile.exists() && diskFile.length() > 0) {
                                    val diskBmp = BitmapFactory.decodeFile(diskFile.absolutePath)
                                    if (diskBmp != null) return@withContext diskBmp
                                }
                                
                                conn = URL(bUrl).openConnection() as HttpURLConnection
                                // Timeouts are in milliseconds: 4 s to connect and 6 s for each
                                // read.
                                conn.connectTimeout = 4000
                                conn.readTimeout = 6000
                                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                    // The download goes to a .tmp file first, so a failed copy
                                    // never replaces the .png that is read above.
                                    val tempFile = File(posterDir, "$safeHash.tmp")
                                    conn.inputStream.use { input ->
                                        FileOutputStream(tempFile).use { output ->
                                            input.copyTo(output)
                                        }
                                    }
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        // Any old target is removed before the rename.
                                        if (diskFile.exists()) diskFile.delete()
                                        tempFile.renameTo(diskFile)
                                        // The value of this if-expression becomes bmp. It is null
                                        // if decoding fails.
                                        BitmapFactory.decodeFile(diskFile.absolutePath)
                                    } else null
                                } else null
                            } catch (e: Exception) {
                                // Any failure gives null, so the card stays blank until it is
                                // bound again.
                                null
                            } finally {
                                // Also runs on the disk-hit return, when conn is still null.
                                conn?.disconnect()
                            }
                        }
                        if (bmp != null) {
                            // The bitmap is cached even if the view now shows another movie. Only
                            // the tag check decides whether it is displayed.
                            backdropCache.put(bUrl, bmp)
                            if (ivBackdrop.tag == bUrl) ivBackdrop.setImageBitmap(bmp)
                        }
                    }
                }
            }

            // Set on every bind so the listener holds the movie currently bound to this view.
            layoutCard.setOnClickListener {
                onMovieClick(movie)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movie_landscape, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(movies[position])
    }

    override fun getItemCount(): Int = movies.size

    companion object {
        /**
         * This cache lives in the companion object, so every adapter instance shares it, and it is
         * safe for concurrent access. Sized in KB to 1/16 of the heap, least recently used evicted.
         */
        private val backdropCache = bitmapCache()
    }
}

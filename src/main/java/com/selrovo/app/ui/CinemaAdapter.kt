/*
 * Shows movie cards in a RecyclerView, each with a title, genres, a rating, a badge, a favorite
 * toggle and a poster. updateData replaces the list and drops duplicate ids, while appendData adds
 * only movies whose id is not already listed. bind loads each poster from a memory cache shared by
 * all instances; otherwise it reads a file in the app cache directory or downloads the poster over
 * HTTP, on an IO thread. The result is then applied on the main thread. The ImageView tag holds
 * the last bound URL, so a late result still fills the cache but only updates a view that still
 * shows that URL.
 */
package com.selrovo.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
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

/** A bitmap memory cache sized in KB to 1/16 of the heap; the least recently used are evicted. */
internal fun bitmapCache() = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 16).toInt()) {
    // Sizes are in kilobytes to match the limit, e.g. a 500x750 ARGB_8888 bitmap is 1,500,000
    // bytes and counts as 1464.
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
}

class CinemaAdapter(
    private var movies: List<TmdbMovie>,
    private val onMovieClick: (TmdbMovie) -> Unit
) : RecyclerView.Adapter<CinemaAdapter.MovieViewHolder>() {

    /**
     * Living in the companion, this cache is shared by every CinemaAdapter instance.
     */
    companion object {
        // Sized in KB to 1/16 of the heap; the least recently used posters are evicted.
        internal val posterCache = bitmapCache()
    }

    fun updateData(newMovies: List<TmdbMovie>) {
        // The first occurrence of each id is kept, e.g. ids [3, 5, 3] become [3, 5]; the full
        // refresh redraws every visible row.
        movies = newMovies.distinctBy { it.id }
        notifyDataSetChanged()
    }

    fun appendData(moreMovies: List<TmdbMovie>) {
        // A set gives constant-time id lookups for each incoming movie.
        val existingIds = movies.map { it.id }.toSet()
        val newUnique = moreMovies.filter { it.id !in existingIds }
        if (newUnique.isNotEmpty()) {
            // Taken before adding, so with 20 existing and 5 new movies, rows 20 to 24 are
            // reported as inserted.
            val startPos = movies.size
            // movies is a read-only List, so a copy is extended and reassigned.
            val mutable = movies.toMutableList()
            mutable.addAll(newUnique)
            movies = mutable
            notifyItemRangeInserted(startPos, newUnique.size)
        }
    }

    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutCard: View = itemView.findViewById(R.id.layoutMovieCard)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvMovieTitle)
        private val tvYearType: TextView = itemView.findViewById(R.id.tvMovieYearType)
        private val tvRating: TextView = itemView.findViewById(R.id.tvMovieRating)
        /**
         * These two are nullable, so a layout without them still binds and their updates are
         * skipped.
         */
        private val tvBadge: TextView? = itemView.findViewById(R.id.tvMovieBadge)
        private val btnHeart: TextView? = itemView.findViewById(R.id.btnMovieHeart)
        val ivPoster: ImageView = itemView.findViewById(R.id.ivMoviePoster)
        val tvPosterFallback: TextView = itemView.findViewById(R.id.tvMoviePosterFallback)

        fun bind(movie: TmdbMovie) {
            val isTv = movie.mediaType == "tv"
            tvTitle.text = movie.title
            tvYearType.text = movie.genresSubtitle
            tvRating.text = String.format("⭐ %.1f", movie.voteAverage)
            // Any mediaType other than "tv" gets the "4K UHD" badge.
            tvBadge?.text = if (isTv) "SERIES" else "4K UHD"
            
            // Heart/Like state and interaction
            val isFav = CinemaMyListManager.isFavorite(itemView.context, movie.id)
            btnHeart?.text = if (isFav) "❤️" else "♡"
            // The listener is replaced on every bind and captures this movie, so a recycled card
            // toggles the movie it currently shows.
            btnHeart?.setOnClickListener {
                // The returned state drives both the icon and the toast.
                val newFav = CinemaMyListManager.toggleFavorite(itemView.context, movie)
                btnHeart?.text = if (newFav) "❤️" else "♡"
                val msg = if (newFav) "❤️ Saved to My List" else "Removed from My List"
                Toast.makeText(itemView.context, msg, Toast.LENGTH_SHORT).show()
            }
            
            // Poster: memory cache, then disk cache, then network download
            val pUrl = movie.posterUrl
            // The URL this card is bound to; a download finishing after a rebind is not shown.
            ivPoster.tag = pUrl
            if (!pUrl.isNullOrBlank()) {
                val cached = posterCache[pUrl]
                if (cached != null) {
                    ivPoster.setImageBitmap(cached)
                    ivPoster.visibility = View.VISIBLE
                    tvPosterFallback.visibility = View.GONE
                } else {
                    // The fallback is shown during loading so a recycled view does not keep the
                    // previous movie's poster.
                    ivPoster.visibility = View.GONE
                    tvPosterFallback.visibility = View.VISIBLE
                    
                    // The scope uses the main dispatcher, so the code after withContext runs on
                    // the main thread, where views may be touched.
                    imageScope.launch {
                        val bmpResult: Bitmap? = withContext(Dispatchers.IO) {
                            var conn: HttpURLConnection? = null
                            try {
                                val posterDir = File(itemView.context.cacheDir, "tmdb_posters")
                                posterDir.mkdirs()
                                
                                // The same URL always maps to the same file name, so the disk
                                // cache persists across launches.
                                val safeHash = pUrl.hashCode().toString()
                                val diskFileLocal = File(posterDir, "$safeHash.png")
                                
                                // 1. Try Disk Cache
                                if (diskFileLocal.exists() && diskFileLocal.length() > 0) {
                                    val diskBmp = BitmapFactory.decodeFile(diskFileLocal.absolutePath)
                                    if (diskBmp != null) {
                                        return@withContext diskBmp
                                    }
                                }
                                
                                // 2. Download from Network
                                val url = URL(pUrl)
                                conn = url.openConnection() as HttpURLConnection
                                // Timeouts are in milliseconds: 4 s to connect and 6 s per read.
                                conn.connectTimeout = 4000
                                conn.readTimeout = 6000
                                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                                
                                // Any status other than 200 yields null and writes no file.
                                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                    // 3. Write to a temp file, then move it into place
                                    val tmpFile = File(posterDir, "$safeHash.tmp")
                                    conn.inputStream.use { input ->
                                        FileOutputStream(tmpFile).use { output ->
                                            input.copyTo(output)
                                        }
                                    }
                                    
                                    if (tmpFile.exists() && tmpFile.length() > 0) {
                                        if (diskFileLocal.exists()) diskFileLocal.delete()
                                        tmpFile.renameTo(diskFileLocal)
                                        
                                        // 4. Decode from Disk
                                        return@withContext BitmapFactory.decodeFile(diskFileLocal.absolutePath)
                                    }
                                }
                                return@withContext null
                            } catch (e: Exception) {
                                return@withContext null
                            } finally {
                                // conn is still null after a disk-cache hit, so this runs only if
                                // a connection was opened.
                                conn?.disconnect()
                            }
                        }
                        
                        if (bmpResult != null) {
                            // The bitmap is cached even if the view was rebound, so the next bind
                            // of this URL hits memory.
                            posterCache.put(pUrl, bmpResult)
                            // A rebind to another movie has changed the tag, so a stale result is
                            // not drawn over the new card.
                            if (ivPoster.tag == pUrl) {
                                ivPoster.setImageBitmap(bmpResult)
                                ivPoster.visibility = View.VISIBLE
                                tvPosterFallback.visibility = View.GONE
                            }
                        }
                    }
                }
            } else {
                ivPoster.visibility = View.GONE
                tvPosterFallback.visibility = View.VISIBLE
            }
            
            layoutCard.setOnClickListener {
                onMovieClick(movie)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movie_card, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        holder.bind(movie)
    }

    override fun getItemCount(): Int = movies.size

    /**
     * This is set at construction, before any bind runs. Jobs here are not tied to a holder's
     * lifecycle, so a download continues after its view is recycled.
     */
    private val imageScope = CoroutineScope(Dispatchers.Main + Job())
}

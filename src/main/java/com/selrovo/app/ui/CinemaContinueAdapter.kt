/*
 * Binds continue-watching entries into cards that show a title, a subtitle, a badge, a progress
 * bar and a backdrop image, and passes card taps to the supplied callback. Each backdrop is looked
 * up in the shared memory cache, then in a file under the app cache directory, then fetched over
 * HTTP inside a coroutine from imageScope. A fetched bitmap is put in the memory cache and shown
 * only if the view's tag still holds its URL. updateData replaces the list, drops repeated movie
 * ids and redraws every row.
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
import com.selrovo.app.data.ContinueWatchItem
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CinemaContinueAdapter(
    private var items: List<ContinueWatchItem>,
    private val onItemClick: (ContinueWatchItem) -> Unit
) : RecyclerView.Adapter<CinemaContinueAdapter.ViewHolder>() {

    /**
     * Launched loads resume on the main thread, so the view updates after withContext run there.
     */
    private val imageScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        // In-memory backdrop cache shared by all adapter instances, keyed by image URL, sized in KB
        // to 1/16 of the heap with the least recently used evicted
        private val backdropCache = bitmapCache()
    }

    fun updateData(newItems: List<ContinueWatchItem>) {
        // distinctBy keeps the first entry for each movie id, e.g. [A(id 5), B(id 7), C(id 5)]
        // becomes [A, B].
        items = newItems.distinctBy { it.movie.id }
        // There is no diffing, so every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cinenova_continue, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutCard: View = itemView.findViewById(R.id.layoutContinueCard)
        private val ivBackdrop: ImageView = itemView.findViewById(R.id.ivContinueBackdrop)
        private val tvBadge: TextView = itemView.findViewById(R.id.tvContinueBadge)
        private val pbProgress: ProgressBar = itemView.findViewById(R.id.pbContinueProgress)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvContinueTitle)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tvContinueSubtitle)

        fun bind(item: ContinueWatchItem) {
            val movie = item.movie
            tvTitle.text = movie.title
            // Only the exact string "tv" gets the episode prefix, e.g. season 2, episode 3 gives
            // "S2 E3 • " followed by the genres.
            tvSubtitle.text = if (movie.mediaType == "tv") {
                "S${item.season} E${item.episode} • ${movie.genresSubtitle}"
            } else {
                movie.genresSubtitle
            }

            // Hiển thị Badge và Progress Bar
            tvBadge.text = item.displayBadge
            // The percent is assigned as is.
            pbProgress.progress = item.progressPercent

            // Tải ảnh nền từ URL, có bộ nhớ đệm RAM và đĩa
            val bUrl = movie.backdropUrl ?: movie.posterUrl
            // Cleared and tagged with this item's URL, so a load finishing after a rebind is not shown
            ivBackdrop.tag = bUrl
            // A recycled view would otherwise keep the previous item's image while this one loads.
            ivBackdrop.setImageDrawable(null)
            // A null or blank URL leaves the image empty and starts no load.
            if (!bUrl.isNullOrBlank()) {
                val cachedBitmap = backdropCache[bUrl]
                if (cachedBitmap != null) {
                    // Cache hit trên RAM: hiển thị ngay lập tức
                    ivBackdrop.setImageBitmap(cachedBitmap)
                } else {
                    imageScope.launch {
                        val bmp = withContext(Dispatchers.IO) {
                            var conn: HttpURLConnection? = null
                            try {
                                val diskCacheDir = File(itemView.context.cacheDir, "tmdb_posters")
                                diskCacheDir.mkdirs()
                                // The file name comes from String.hashCode, which can be negative,
                                // e.g. "-123.png".
                                val safeName = bUrl.hashCode().toString()
                                val localFile = File(diskCacheDir, "$safeName.png")

                                if (localFile.exists() && localFile.length() > 0) {
                                    // Bộ nhớ đệm cục bộ trên đĩa; nếu giải mã thất bại thì tải lại
                                    val diskBmp = BitmapFactory.decodeFile(localFile.absolutePath)
                                    if (diskBmp != null) return@withContext diskBmp
                                }
                                // Tiến hành tải và lưu về thiết bị
                                val url = URL(bUrl)
                                conn = url.openConnection() as HttpURLConnection
                                // Timeouts are in milliseconds: 4 s to connect and 6 s between
                                // reads.
                                conn.connectTimeout = 4000
                                conn.readTimeout = 6000
                                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                                // Any status other than 200, redirects included, gives no bitmap.
                                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                    // The download goes to a .tmp file and is renamed only when
                                    // non-empty, so the .png never holds a partial copy.
                                    val tempFile = File(diskCacheDir, "$safeName.tmp")
                                    conn.inputStream.use { input ->
                                        FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                                    }
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        if (localFile.exists()) localFile.delete()
                                        tempFile.renameTo(localFile)
                                        // If these bytes do not decode, the file stays on disk,
                                        // fails to decode on the next disk check and is fetched
                                        // again.
                                        BitmapFactory.decodeFile(localFile.absolutePath)
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                // Any failure (bad URL, network or file error) becomes a null
                                // bitmap.
                                null
                            } finally {
                                // conn is still null when the disk copy was used, so nothing is
                                // disconnected then.
                                conn?.disconnect()
                            }
                        }
                        // On failure nothing is cached and the view stays empty, so the next bind
                        // tries again.
                        if (bmp != null) {
                            // The bitmap is cached even if the view now shows another item, so a
                            // later bind of this URL hits memory.
                            backdropCache.put(bUrl, bmp)
                            if (ivBackdrop.tag == bUrl) ivBackdrop.setImageBitmap(bmp)
                        }
                    }
                }
            }

            layoutCard.setOnClickListener {
                // The item captured at bind time is passed, not a lookup by current position.
                onItemClick(item)
            }
        }
    }
}

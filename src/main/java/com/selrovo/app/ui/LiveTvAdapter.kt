/*
 * Shows live TV channels as cards, marks one as playing, and fills each card's logo from a memory
 * cache, a disk cache or the network. The caller supplies the list through the constructor or
 * updateData and the playing id through setActiveChannel; onBindViewHolder passes each channel and
 * whether it is the active one to ChannelViewHolder.bind. A logo missing from memory is loaded on
 * a coroutine: first from a file under the app cache directory, otherwise by HTTP download. The
 * bitmap is then stored in the shared cache and shown only if the row still holds the same URL.
 * Rows without a logo show a glyph chosen by category.
 */
package com.selrovo.app.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.R
import com.selrovo.app.data.LiveTvChannel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveTvAdapter(
    private var channels: List<LiveTvChannel>,
    private val onChannelClick: (LiveTvChannel) -> Unit
) : RecyclerView.Adapter<LiveTvAdapter.ChannelViewHolder>() {

    /**
     * Id of the channel drawn as playing; null means no row is highlighted.
     */
    private var activeChannelId: Long? = null
    /**
     * Runs logo loads on the main dispatcher, so the code after withContext can touch views
     * directly.
     */
    private val imageScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        // Lives in the companion object, so decoded logos are shared by every adapter instance and
        // survive re-creating it. Keyed by the full logo URL, sized in KB to 1/16 of the heap, and
        // the least recently used logos are evicted.
        private val logoBitmapCache = bitmapCache()
    }

    /**
     * Redraws every row. The active id is kept, so a channel with that id is highlighted again if
     * it is in the new list.
     */
    fun updateData(newChannels: List<LiveTvChannel>) {
        channels = newChannels
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the old and the new active rows. An id not found in the list gives index -1 and
     * is skipped. For example, moving from id 5 at index 2 to id 9 at index 7 rebinds rows 2 and
     * 7.
     */
    fun setActiveChannel(channelId: Long?) {
        val previous = activeChannelId
        activeChannelId = channelId
        previous?.let { oldId ->
            val index = channels.indexOfFirst { it.id == oldId }
            if (index >= 0) notifyItemChanged(index)
        }
        channelId?.let { newId ->
            val index = channels.indexOfFirst { it.id == newId }
            if (index >= 0) notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live_tv_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.bind(channel, channel.id == activeChannelId)
    }

    override fun getItemCount(): Int = channels.size

    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutCard: View = itemView.findViewById(R.id.layoutChannelCard)
        private val tvName: TextView = itemView.findViewById(R.id.tvChannelName)
        private val tvCategory: TextView = itemView.findViewById(R.id.tvChannelCategory)
        private val tvFormat: TextView = itemView.findViewById(R.id.tvChannelFormat)
        private val tvPlayingBadge: TextView = itemView.findViewById(R.id.tvPlayingBadge)
        val ivLogo: ImageView = itemView.findViewById(R.id.ivChannelLogo)
        val tvLogoFallback: TextView = itemView.findViewById(R.id.tvLogoFallback)

        fun bind(channel: LiveTvChannel, isCurrentPlaying: Boolean) {
            tvName.text = channel.name
            // A blank category is shown as "General".
            tvCategory.text = channel.category.ifBlank { "General" }
            tvFormat.text = channel.streamType.uppercase()

            layoutCard.isSelected = isCurrentPlaying
            tvPlayingBadge.visibility = if (isCurrentPlaying) View.VISIBLE else View.GONE

            val logoUrl = channel.logoUrl
            // The URL this row is bound to; a download finishing after a rebind is not shown.
            ivLogo.tag = logoUrl
            // A null or blank URL skips loading and uses the category glyph below.
            if (!logoUrl.isNullOrBlank()) {
                val cachedBitmap = logoBitmapCache[logoUrl]
                if (cachedBitmap != null) {
                    ivLogo.setImageBitmap(cachedBitmap)
                    ivLogo.visibility = View.VISIBLE
                    tvLogoFallback.visibility = View.GONE
                } else {
                    // On a memory miss the placeholder glyph shows at once, while the logo loads
                    // in the background.
                    ivLogo.visibility = View.GONE
                    tvLogoFallback.visibility = View.VISIBLE
                    tvLogoFallback.text = "\uD83D\uDCFA"
                    imageScope.launch {
                        val bitmap = withContext(Dispatchers.IO) {
                            var connection: HttpURLConnection? = null
                            try {
                                // The file name comes from the URL's hashCode, which is
                                // deterministic, so the same URL maps to the same file across
                                // runs.
                                val logoDir = File(itemView.context.cacheDir, "tv_logos")
                                logoDir.mkdirs()
                                val safeHash = logoUrl.hashCode().toString()
                                val finalFile = File(logoDir, "$safeHash.png")

                                // Check disk cache first (no network needed)
                                if (finalFile.exists() && finalFile.length() > 0) {
                                    // A file that fails to decode falls through to a fresh
                                    // download.
                                    val diskBitmap = BitmapFactory.decodeFile(finalFile.absolutePath)
                                    if (diskBitmap != null) return@withContext diskBitmap
                                }

                                // Download and save to disk
                                val url = URL(logoUrl)
                                connection = url.openConnection() as HttpURLConnection
                                // Timeouts are in milliseconds.
                                connection.connectTimeout = 4000
                                connection.readTimeout = 6000
                                connection.setRequestProperty("User-Agent", "Mozilla/5.0")

                                // Any status other than 200 ends with null, so the placeholder
                                // stays.
                                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                                    // The body is written to a .tmp file and renamed afterwards,
                                    // so the disk check above never reads a half-written file
                                    // under the final name.
                                    val tempFile = File(logoDir, "$safeHash.tmp")
                                    connection.inputStream.use { input ->
                                        FileOutputStream(tempFile).use { output ->
                                            input.copyTo(output)
                                        }
                                    }
                                    // An empty body is discarded and leads to null.
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        if (finalFile.exists()) finalFile.delete()
                                        tempFile.renameTo(finalFile)
                                        return@withContext BitmapFactory.decodeFile(finalFile.absolutePath)
                                    }
                                }
                            } catch (e: Exception) {
                                // Failed loads keep the fallback icon
                            } finally {
                                // Runs on every path. After a disk hit the connection is still
                                // null, so nothing is disconnected.
                                connection?.disconnect()
                            }
                            // Reached after a non-200 status, an empty body or an exception.
                            null
                        }

                        if (bitmap != null) {
                            // The bitmap is cached even if the row was rebound meanwhile, so a
                            // later bind of this URL hits memory.
                            logoBitmapCache.put(logoUrl, bitmap)
                            // The row may have been recycled for another channel; the tag holds
                            // its current URL.
                            if (ivLogo.tag == logoUrl) {
                                ivLogo.setImageBitmap(bitmap)
                                ivLogo.visibility = View.VISIBLE
                                tvLogoFallback.visibility = View.GONE
                            }
                        }
                    }
                }
            } else {
                ivLogo.visibility = View.GONE
                tvLogoFallback.visibility = View.VISIBLE
                // Categories are matched as case-insensitive substrings, and the first match wins.
                // For example, "Sports News" gets the Sports glyph.
                tvLogoFallback.text = when {
                    channel.category.contains("Sports", ignoreCase = true) -> "\u26BD"
                    channel.category.contains("News", ignoreCase = true) -> "\uD83D\uDCF0"
                    channel.category.contains("Movie", ignoreCase = true) -> "\uD83C\uDFAC"
                    channel.category.contains("Music", ignoreCase = true) -> "\uD83C\uDFB5"
                    channel.category.contains("Kids", ignoreCase = true) -> "\uD83E\uDDF8"
                    else -> "\uD83D\uDCFA"
                }
            }

            // The listener is set again on each bind, so a recycled row reports the channel it now
            // shows.
            layoutCard.setOnClickListener {
                onChannelClick(channel)
            }
        }
    }
}

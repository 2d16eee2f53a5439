/*
 * Binds a list of Song objects to item_song rows, each showing a code, a title tagged for KTV or
 * MTV, a singer with a fallback label, and favorite, download, reserve and play buttons. Every
 * button passes that row's Song to a callback from the caller. The favorite and download callbacks
 * and the download check are optional and are skipped when null. The songs list is replaced by
 * updateData and extended by appendData, and both drop entries by song code.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.R
import com.selrovo.app.data.Song

class SongAdapter(
    private var songs: List<Song>,
    private val onReserveClick: (Song) -> Unit,
    private val onPlayClick: (Song) -> Unit,
    private val onFavoriteToggle: ((Song) -> Unit)? = null,
    private val isDownloaded: ((Song) -> Boolean)? = null,
    private val onDownloadClick: ((Song) -> Unit)? = null
) : RecyclerView.Adapter<SongAdapter.SongViewHolder>() {

    class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCode: TextView = itemView.findViewById(R.id.tvSongCode)
        val tvTitle: TextView = itemView.findViewById(R.id.tvSongTitle)
        val tvSinger: TextView = itemView.findViewById(R.id.tvSongSinger)
        val btnFavorite: TextView = itemView.findViewById(R.id.btnItemFavorite)
        val btnDownload: TextView = itemView.findViewById(R.id.btnItemDownload)
        val btnReserve: View = itemView.findViewById(R.id.btnItemReserve)
        val btnPlay: View = itemView.findViewById(R.id.btnItemPlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false)
        return SongViewHolder(view)
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = songs[position]
        holder.tvCode.text = song.codeFormatted
        // With marquee ellipsizing in the layout, text scrolls only while its view is selected.
        // This is set on every bind because holders are reused.
        holder.tvTitle.isSelected = true
        holder.tvSinger.isSelected = true
        
        // KTV is tested before MTV, so a song flagged as both gets the KTV tag.
        if (song.isKtv) {
            holder.tvTitle.text = "🎤 [KTV] ${song.cleanTitle}"
        } else if (song.isMtv) {
            holder.tvTitle.text = "🎬 [MTV] ${song.cleanTitle}"
        } else {
            holder.tvTitle.text = song.cleanTitle
        }

        // A blank singer or the literal "Unknown" is replaced by a label picked in the same
        // KTV-then-MTV order. For example, singer "Unknown" with isMtv true shows "MTV Video".
        val displaySinger = if (song.singer.isNotBlank() && song.singer != "Unknown") {
            song.singer
        } else if (song.isKtv) {
            "KTV Karaoke"
        } else if (song.isMtv) {
            "MTV Video"
        } else {
            "General"
        }
        holder.tvSinger.text = displaySinger

        holder.btnFavorite.text = if (song.isFavorite) "❤️" else "🤍"
        // The click flips isFavorite on the Song object itself, so the state survives when this
        // row is rebound. The icon updates before the callback runs.
        holder.btnFavorite.setOnClickListener {
            song.isFavorite = !song.isFavorite
            holder.btnFavorite.text = if (song.isFavorite) "❤️" else "🤍"
            onFavoriteToggle?.invoke(song)
        }

        // A null checker counts as not downloaded, because null == true is false.
        val downloaded = isDownloaded?.invoke(song) == true
        holder.btnDownload.text = if (downloaded) "✅" else "⬇️"
        holder.btnDownload.alpha = if (downloaded) 0.6f else 1.0f
        // The downloaded value is captured at bind time. Clicks on a downloaded row do nothing;
        // otherwise the row shows an hourglass and calls the callback.
        holder.btnDownload.setOnClickListener {
            if (!downloaded) {
                holder.btnDownload.text = "⏳"
                onDownloadClick?.invoke(song)
            }
        }

        holder.btnReserve.setOnClickListener { onReserveClick(song) }
        holder.btnPlay.setOnClickListener { onPlayClick(song) }
    }

    override fun getItemCount(): Int = songs.size

    /**
     * distinctBy keeps the first Song for each code, so codes [5, 7, 5] become [5, 7]. Every row
     * is then redrawn.
     */
    fun updateData(newSongs: List<Song>) {
        songs = newSongs.distinctBy { it.code }
        notifyDataSetChanged()
    }

    fun appendData(moreSongs: List<Song>) {
        // Only songs whose codes are not already listed are added, at the end. For example, 20
        // existing rows plus 3 new songs inserts at position 20 with count 3. An empty result
        // returns before any notify.
        val existingCodes = songs.map { it.code }.toSet()
        val newUnique = moreSongs.filter { it.code !in existingCodes }
        if (newUnique.isEmpty()) return
        
        val startPos = songs.size
        songs = songs + newUnique
        notifyItemRangeInserted(startPos, newUnique.size)
    }

    /**
     * Returns the current list itself, not a copy made here.
     */
    fun getItems(): List<Song> = songs
}

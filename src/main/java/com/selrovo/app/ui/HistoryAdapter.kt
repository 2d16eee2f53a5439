/*
 * Binds sung-history records to RecyclerView rows showing the score, code and title, and singer
 * with date. Reserve and play taps on each row are passed to the two callbacks given at
 * construction. updateData swaps in a new list and redraws every row.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.R
import com.selrovo.app.data.KaraokeDatabase

class HistoryAdapter(
    private var items: List<KaraokeDatabase.HistoryItem>,
    private val onReserveClick: (KaraokeDatabase.HistoryItem) -> Unit,
    private val onPlayClick: (KaraokeDatabase.HistoryItem) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    /**
     * Looks up each row view once per holder, so binding only sets text and listeners.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvScore: TextView = itemView.findViewById(R.id.tvHistoryScore)
        val tvTitle: TextView = itemView.findViewById(R.id.tvHistoryTitle)
        val tvSingerDate: TextView = itemView.findViewById(R.id.tvHistorySingerDate)
        val btnReserve: Button = itemView.findViewById(R.id.btnHistoryReserve)
        val btnPlay: Button = itemView.findViewById(R.id.btnHistoryPlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.tvScore.text = item.score.toString()

        // A stored title like "#Song" becomes "Song", so the row shows one "#" before the code
        // rather than another before the title.
        val cleanTitle = item.title.removePrefix("#").trim()
        holder.tvTitle.text = "#${item.codeFormatted} - $cleanTitle"

        // A blank singer and the literal "Unknown" both display as "General".
        val displaySinger = if (item.singer.isNotBlank() && item.singer != "Unknown") item.singer else "General"
        val displayDate   = if (item.dateFormatted.isNotBlank()) item.dateFormatted else "Recently Sung"
        holder.tvSingerDate.text = "$displaySinger  \u2022  $displayDate"

        // Listeners are replaced on every bind because holders are recycled, so a tap always
        // reports the item currently shown.
        holder.btnReserve.setOnClickListener { onReserveClick(item) }
        holder.btnPlay.setOnClickListener    { onPlayClick(item) }
    }

    override fun getItemCount(): Int = items.size

    fun updateData(newItems: List<KaraokeDatabase.HistoryItem>) {
        items = newItems
        // Redraws every row, since no per-item change set is computed.
        notifyDataSetChanged()
    }
}

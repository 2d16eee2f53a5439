/*
 * Lists the song queue, with each row numbered from 1 and showing title, formatted code and
 * singer. Each row has a delete button that reports the row's position to the onDeleteClick
 * callback, which decides what to remove. updateData replaces the whole list and redraws it.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.R
import com.selrovo.app.data.Song

class QueueAdapter(
    private var queue: List<Song>,
    private val onDeleteClick: (Int) -> Unit
) : RecyclerView.Adapter<QueueAdapter.QueueViewHolder>() {

    class QueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPos: TextView = itemView.findViewById(R.id.tvQueuePos)
        val tvTitle: TextView = itemView.findViewById(R.id.tvQueueTitle)
        val tvSinger: TextView = itemView.findViewById(R.id.tvQueueSinger)
        val btnDelete: Button = itemView.findViewById(R.id.btnQueueDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_queue, parent, false)
        return QueueViewHolder(view)
    }

    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        val song = queue[position]
        // Positions are zero-based but shown from 1, so index 0 shows "1".
        holder.tvPos.text = "${position + 1}"
        holder.tvTitle.text = song.title
        holder.tvSinger.text = "#${song.codeFormatted} - ${song.singer}"
        // Passes the position the row was bound at, not the song itself.
        holder.btnDelete.setOnClickListener { onDeleteClick(position) }
    }

    override fun getItemCount(): Int = queue.size

    /**
     * Redraws all rows, which also renumbers them after a removal.
     */
    fun updateData(newQueue: List<Song>) {
        queue = newQueue
        notifyDataSetChanged()
    }
}

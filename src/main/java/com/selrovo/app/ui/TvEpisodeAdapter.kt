/*
 * Displays TvEpisodeItem rows from item_tv_episode with the episode number and title, and passes
 * the tapped episode to onEpisodeClick. updateData replaces the whole list and redraws every row.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.R

class TvEpisodeAdapter(
    private var episodes: List<TvEpisodeItem>,
    private val onEpisodeClick: (TvEpisodeItem) -> Unit
) : RecyclerView.Adapter<TvEpisodeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNumber: TextView = view.findViewById(R.id.tvEpisodeNumber)
        val tvTitle: TextView = view.findViewById(R.id.tvEpisodeTitle)
        val btnPlay: Button = view.findViewById(R.id.btnWatchEpisode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_episode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = episodes[position]
        holder.tvNumber.text = item.episodeNumber.toString()
        holder.tvTitle.text = item.title
        
        // One listener serves both the row and its watch button, so tapping either sends the item
        // bound at this position. It is set on every bind because holders are reused.
        val clickListener = View.OnClickListener {
            onEpisodeClick(item)
        }
        holder.itemView.setOnClickListener(clickListener)
        holder.btnPlay.setOnClickListener(clickListener)
    }

    override fun getItemCount(): Int = episodes.size

    /**
     * The new list replaces the old one entirely, with no duplicate filtering, and all rows are
     * redrawn.
     */
    fun updateData(newEpisodes: List<TvEpisodeItem>) {
        episodes = newEpisodes
        notifyDataSetChanged()
    }
}

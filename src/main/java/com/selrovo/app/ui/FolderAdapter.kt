/*
 * Lists folder rows, each showing an icon, a title and a subtitle, and passes the tapped
 * FolderItem to the click callback. updateData replaces the whole list and redraws every row.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.R

class FolderAdapter(
    private var items: List<FolderItem>,
    private val onItemClick: (FolderItem) -> Unit
) : RecyclerView.Adapter<FolderAdapter.ViewHolder>() {

    /**
     * This holder only caches the three text views. All data is set in onBindViewHolder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvIcon: TextView = itemView.findViewById(R.id.tvFolderIcon)
        val tvName: TextView = itemView.findViewById(R.id.tvFolderName)
        val tvCount: TextView = itemView.findViewById(R.id.tvFolderCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_folder, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.tvIcon.text = item.icon
        holder.tvName.text = item.title
        holder.tvCount.text = item.subtitle

        // The listener captures the item for this position, and a rebind replaces it.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Unlike the trending adapter, this list is kept as given, including any duplicates.
     */
    fun updateData(newItems: List<FolderItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}

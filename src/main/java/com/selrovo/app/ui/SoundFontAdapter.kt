/*
 * Shows SoundFontItem rows from item_soundfont, with a radio button marking one selected item and
 * a badge for active, installed or default state. Two things are tracked separately. The active
 * font, given by the caller's currentActiveName or currentActiveFilename, drives the ACTIVE badge.
 * selectedItem is the row last tapped, or the default pick. Tapping a row sets selectedItem,
 * redraws all rows, then calls onItemSelected. updateList swaps in new data and keeps the earlier
 * selection when its id still appears.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrovo.app.R
import com.selrovo.app.data.SoundFontItem

class SoundFontAdapter(
    private var items: List<SoundFontItem>,
    private var currentActiveName: String,
    private var currentActiveFilename: String,
    private val isDownloaded: (SoundFontItem) -> Boolean,
    private val onItemSelected: (SoundFontItem) -> Unit
) : RecyclerView.Adapter<SoundFontAdapter.ViewHolder>() {

    // Default selection logic:
    // 1. Active sound font
    // 2. Item with id 11 or a name containing "reyna"
    // 3. First soundfont marked as default
    // 4. First item in the list
    var selectedItem: SoundFontItem? = items.find { it.name.equals(currentActiveName, ignoreCase = true) }
        ?: items.find { it.id == 11 || it.name.contains("reyna", ignoreCase = true) }
        ?: items.firstOrNull { it.isDefault }
        ?: items.firstOrNull()
        /**
         * Only the adapter changes the selection; callers can read it but not assign it.
         */
        private set

    /**
     * New values are stored before the selection is checked, because the fallback chain below
     * reads items and currentActiveName.
     */
    fun updateList(newItems: List<SoundFontItem>, activeName: String, activeFilename: String) {
        items = newItems
        currentActiveName = activeName
        currentActiveFilename = activeFilename
        
        // Re-run selection update if we don't have a current selected object or selection is not in list
        val currentSelected = selectedItem
        // The selection is matched by id, so the kept object may be the earlier instance rather
        // than the one in newItems.
        if (currentSelected != null && newItems.any { it.id == currentSelected.id }) {
            notifyDataSetChanged()
            return
        }
        
        // This is the same fallback chain as the initial selection, now run against the new list.
        // An empty list yields null, and no radio button is checked.
        selectedItem = items.find { it.name.equals(currentActiveName, ignoreCase = true) }
            ?: items.find { it.id == 11 || it.name.contains("reyna", ignoreCase = true) }
            ?: items.firstOrNull { it.isDefault }
            ?: items.firstOrNull()
            
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvSoundFontName)
        val tvDesc: TextView = itemView.findViewById(R.id.tvSoundFontDesc)
        val tvSize: TextView = itemView.findViewById(R.id.tvSoundFontSize)
        val tvBadge: TextView = itemView.findViewById(R.id.tvSoundFontBadge)
        val rbSelected: RadioButton = itemView.findViewById(R.id.rbSoundFontSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_soundfont, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name
        // A blank description falls back to a fixed label.
        holder.tvDesc.text = if (item.description.isNotBlank()) item.description else "General MIDI Bank"
        holder.tvSize.text = item.fileSizeFormatted

        // The active item is matched by name when a name is given, otherwise by filename, ignoring
        // case. For example, an empty name with filename "a.sf2" marks an item whose localFilename
        // is "A.SF2".
        val isCurrentActive = if (currentActiveName.isNotBlank()) {
            item.name.equals(currentActiveName, ignoreCase = true)
        } else {
            item.getLocalFilename().equals(currentActiveFilename, ignoreCase = true)
        }
        
        val isInstalled = isDownloaded(item)

        // Render status badges
        when {
            // The branches are ordered by priority: active beats installed, which beats default.
            // An item that is both installed and default shows INSTALLED. The final GONE branch
            // hides a badge left on a reused holder.
            isCurrentActive -> {
                holder.tvBadge.visibility = View.VISIBLE
                holder.tvBadge.text = "ACTIVE"
            }
            isInstalled -> {
                holder.tvBadge.visibility = View.VISIBLE
                holder.tvBadge.text = "INSTALLED"
            }
            item.isDefault -> {
                holder.tvBadge.visibility = View.VISIBLE
                holder.tvBadge.text = "DEFAULT"
            }
            else -> {
                holder.tvBadge.visibility = View.GONE
            }
        }

        // Bind Radio Button Selection
        holder.rbSelected.isChecked = (selectedItem?.id == item.id)
        
        // The radio state above compares ids with selectedItem. Redrawing every row after a tap
        // clears the previously checked button, and the callback runs after that.
        holder.itemView.setOnClickListener {
            selectedItem = item
            notifyDataSetChanged()
            onItemSelected(item)
        }
    }

    override fun getItemCount(): Int = items.size
}

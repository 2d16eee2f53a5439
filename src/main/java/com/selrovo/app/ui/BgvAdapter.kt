/*
 * Shows BGV catalog items in a RecyclerView, filtered by category. Each row shows whether the item
 * is active or installed, and button taps go to caller-supplied callbacks. updateList and
 * filterByCategory both rebuild filteredItems from allItems through applyFilter, then redraw every
 * row. setDownloading marks a single item id as in progress. onBindViewHolder works out the badge
 * and which buttons are visible from three things: isDownloaded, currentActiveFilename and
 * downloadingItemId. A change in any of these shows only after a call that runs
 * notifyDataSetChanged.
 */
package com.selrovo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.R
import com.selrovo.app.data.BgvItem

class BgvAdapter(
    private var allItems: List<BgvItem>,
    private var currentActiveFilename: String,
    private val isDownloaded: (BgvItem) -> Boolean,
    private val onApply: (BgvItem) -> Unit,
    private val onDownload: (BgvItem) -> Unit,
    private val onDelete: (BgvItem) -> Unit
) : RecyclerView.Adapter<BgvAdapter.ViewHolder>() {

    /**
     * Adapter positions index this list, not allItems; it starts as a full copy because no
     * category is selected yet.
     */
    private var filteredItems: MutableList<BgvItem> = allItems.toMutableList()
    /**
     * Only one item id can be marked as downloading at a time; it changes only through
     * setDownloading.
     */
    var downloadingItemId: String? = null
        private set
        
    /**
     * A null, blank or "ALL" value all mean no category filter.
     */
    private var selectedCategory: String? = null

    fun updateList(newItems: List<BgvItem>, activeFilename: String) {
        allItems = newItems
        currentActiveFilename = activeFilename
        applyFilter()
    }

    /**
     * Passing null clears the downloading state; every row is rebound because the previously
     * downloading row is not tracked.
     */
    fun setDownloading(itemId: String?) {
        downloadingItemId = itemId
        notifyDataSetChanged()
    }

    fun filterByCategory(category: String?) {
        selectedCategory = category
        applyFilter()
    }

    /**
     * Matching ignores case, so category "music" keeps items whose category is "MUSIC"; an unknown
     * category gives an empty list.
     */
    private fun applyFilter() {
        val categoryFilter = selectedCategory
        filteredItems = if (categoryFilter.isNullOrBlank() || categoryFilter == "ALL") {
            allItems.toMutableList()
        } else {
            allItems.filter { it.category.equals(categoryFilter, ignoreCase = true) }.toMutableList()
        }
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvIcon: TextView = itemView.findViewById(R.id.tvBgvIcon)
        val tvName: TextView = itemView.findViewById(R.id.tvBgvName)
        val tvBadge: TextView = itemView.findViewById(R.id.tvBgvBadge)
        val tvDetails: TextView = itemView.findViewById(R.id.tvBgvDetails)
        val pbLoading: ProgressBar = itemView.findViewById(R.id.pbBgvItemLoading)
        val btnApply: TextView = itemView.findViewById(R.id.btnBgvApply)
        val btnDownload: TextView = itemView.findViewById(R.id.btnBgvDownload)
        val btnDelete: TextView = itemView.findViewById(R.id.btnBgvDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bgv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filteredItems[position]
        
        holder.tvIcon.text = item.categoryIcon
        holder.tvName.text = item.name
        holder.tvDetails.text = "${item.categoryDisplayName} • ${item.fileSizeFormatted} • ${item.filename}"

        // The callback is called on every bind, so it should be cheap; its result drives the
        // badge, the buttons and the row tap.
        val downloaded = isDownloaded(item)
        
        // Cek apakah ini BGV aktif
        val isActive = item.filename.equals(currentActiveFilename, ignoreCase = true) ||
                       (currentActiveFilename.isNotBlank() && item.relativePath.endsWith(currentActiveFilename, ignoreCase = true))

        // Badges
        if (isActive) {
            // ACTIVE takes precedence over INSTALLED, so a downloaded item that is also active
            // shows only ACTIVE.
            holder.tvBadge.visibility = View.VISIBLE
            holder.tvBadge.text = "ACTIVE"
            holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_gold) // Emas untuk aktif
        } else if (downloaded) {
            holder.tvBadge.visibility = View.VISIBLE
            holder.tvBadge.text = "INSTALLED"
            holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_gold) // Emas untuk terinstal
        } else {
            holder.tvBadge.visibility = View.GONE
        }

        // States
        val isThisDownloading = downloadingItemId == item.id
        // While this item downloads, only the progress bar shows, so no second download, apply or
        // delete can start from its buttons.
        if (isThisDownloading) {
            holder.pbLoading.visibility = View.VISIBLE
            holder.btnDownload.visibility = View.GONE
            holder.btnApply.visibility = View.GONE
            holder.btnDelete.visibility = View.GONE
        } else {
            holder.pbLoading.visibility = View.GONE
            
            if (downloaded) {
                holder.btnDownload.visibility = View.GONE
                holder.btnApply.visibility = View.VISIBLE
                
                // Bawaan sistem (motion2.mp4, motion1.mp4, default_bgv.mp4) tidak boleh dihapus
                val isDefault = item.filename.equals("motion2.mp4", true) || 
                               item.filename.equals("motion1.mp4", true) ||
                               item.filename.equals("default_bgv.mp4", true)
                               
                // Delete stays hidden for the three built-in filenames and for the active item,
                // even when downloaded.
                holder.btnDelete.visibility = if (isDefault || isActive) View.GONE else View.VISIBLE
            } else {
                holder.btnDownload.visibility = View.VISIBLE
                holder.btnApply.visibility = View.GONE
                holder.btnDelete.visibility = View.GONE
            }
        }

        // Interaction clicks
        holder.btnApply.setOnClickListener { onApply(item) }
        holder.btnDownload.setOnClickListener { onDownload(item) }
        holder.btnDelete.setOnClickListener { onDelete(item) }
        
        // Klik seluruh item untuk apply jika sudah didownload, atau download jika belum
        holder.itemView.setOnClickListener {
            // Uses the downloaded and downloading values captured at bind time, so the row acts on
            // its state as last drawn.
            if (downloaded) {
                onApply(item)
            } else if (!isThisDownloading) {
                onDownload(item)
            }
        }
    }

    /**
     * Follows the filtered list, so the count shrinks when a category is selected.
     */
    override fun getItemCount(): Int = filteredItems.size
}

package com.selrovo.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.ui.HistoryAdapter
import com.selrovo.app.ui.SongAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener,
    SongQueueManager.QueueListener {

    lateinit var binding: ActivityMainBinding
        private set

    // --- Main Screen Category Directory State ---
    private var mainInlineSearchJob: Job? = null

    // --- Auto-Hiding Controls State ---
    private var isControlsVisible = false
    private val autoHideHandler = Handler(Looper.getMainLooper())
    private val autoHideRunnable = Runnable {
        hideControls()
    }
    private var activeDialogCount = 0
    private val AUTO_HIDE_DELAY_MS: Long

    /**
     * Each Ref parameter is shared mutable state, so offset, loading and has-more changes made
     * here are seen by the caller and by later calls. Passing reset as true starts again from
     * offset 0 and replaces the list; passing false appends the next page.
     */
    private fun loadInlineSongs(
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentLetter: Ref.ObjectRef<Char?>,
        reset: Boolean
    ) {
        val query = binding.etMainInlineSearch.text.toString().trim()
        // History is loaded whole and does not use the offset or has-more paging state.
        if (currentCategory.element == "history") {
            binding.rvMainInlineSuggestions.adapter = inlineHistoryAdapter
            binding.tvMainInlineTitle.text = "📜 SINGING HISTORY"
            mainInlineSearchJob?.cancel()
            mainInlineSearchJob = lifecycleScope.launch {
                val historyList = withContext(Dispatchers.IO) {
                    TursoManager.fetchSingingHistory(this@MainActivity)
                }
                inlineHistoryAdapter.submitList(historyList)
                isInlineLoading.element = false
            }
            return
        }
        
        binding.rvMainInlineSuggestions.adapter = inlineSongAdapter.element
            ?: throw UninitializedPropertyAccessException("lateinit property inlineSongAdapter has not been initialized")
        binding.tvMainInlineTitle.text = "📖 DIGITAL SONG BOOK"
        if (reset) {
            currentInlineOffset.element = 0
            hasMoreInline.element = true
            isInlineLoading.element = false
        }
        // An append request is dropped while a load is running or after a short page has marked
        // the end. A reset request always goes through.
        if (!reset && (isInlineLoading.element || !hasMoreInline.element)) return
        isInlineLoading.element = true
        
        // Cancelling the previous job keeps a slower, older query from overwriting the newer list.
        mainInlineSearchJob?.cancel()
        mainInlineSearchJob = lifecycleScope.launch {
            val pageList = withContext(Dispatchers.IO) {
                val ds = com.selrovo.app.data.SongManager.getDao()
                val q = query
                val offset = currentInlineOffset.element
                when (currentCategory.element) {
                    "local" -> {
                        val list = if (q.isNotEmpty()) {
                            // Only the local and library searches get % wildcards added here. The
                            // other search calls receive the raw query.
                            ds.searchLocalSongs("%${q}%", inlinePageSize, offset)
                        } else {
                            ds.getLocalSongs(inlinePageSize, offset)
                        }
                        if (list.isNotEmpty()) {
                            try {
                                var modifiedList = list
                                activeArtistFilter.element?.let { artist ->
                                    val lower = artist.lowercase()
                                    modifiedList = modifiedList.filter { it.artist.lowercase().contains(lower) }
                                }
                                activeGenreFilter.element?.let { genre ->
                                    val lower = genre.lowercase()
                                    modifiedList = modifiedList.filter { it.genre.lowercase().contains(lower) }
                                }
                                // Suggestions are only fetched when at least two songs remain
                                // after filtering.
                                if (modifiedList.size >= 2) {
                                    val inserts = fetchDynamicCrossSongSuggestions(
                                        localSongsPool = modifiedList,
                                        d = ds,
                                        alphabetParam = if (currentLetter.element != null) currentLetter.element.toString() else null,
                                        minSuggestions = 10
                                    )
                                    if (inserts.isNotEmpty()) {
                                        val merged = ArrayList<Song>(modifiedList)
                                        // Suggestions go in every fourth slot, starting at index
                                        // 3, and any left over are appended. For example, with 5
                                        // songs and 3 suggestions, the first goes in at index 3,
                                        // making the size 6. The next position is then 7, which is
                                        // past the end, so the other two are appended.
                                        var nextPos = 3
                                        for (suggestion in inserts) {
                                            if (nextPos <= merged.size) {
                                                merged.add(nextPos, suggestion)
                                                nextPos += 4
                                            } else {
                                                merged.add(suggestion)
                                            }
                                        }
                                        merged
                                    } else {
                                        modifiedList
                                    }
                                } else {
                                    modifiedList
                                }
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error applying dynamic ML/Duplicate filters: ${e.message}", e)
                                list
                            }
                        } else {
                            list
                        }
                    }
                    "followers" -> {
                        if (q.isNotEmpty()) {
                            ds.searchFollowerSongs(q, inlinePageSize, offset)
                        } else {
                            ds.getFollowerSongs(inlinePageSize, offset)
                        }
                    }
                    "followers_down" -> {
                        if (q.isNotEmpty()) {
                            ds.searchFollowerDownloadedSongs(q, inlinePageSize, offset)
                        } else {
                            ds.getFollowerDownloadedSongs(inlinePageSize, offset)
                        }
                    }
                    "library" -> {
                        if (q.isNotEmpty()) {
                            ds.searchLibrarySongs("%${q}%", inlinePageSize, offset)
                        } else {
                            // The library shows nothing until a query is typed. The empty page
                            // then marks the end of paging.
                            emptyList<Song>()
                        }
                    }
                    "platform" -> {
                        if (q.isNotEmpty()) {
                            ds.searchPlatformSongs(q, inlinePageSize, offset)
                        } else {
                            ds.getPlatformSongs(inlinePageSize, offset)
                        }
                    }
                    else -> {
                        // A selected letter takes priority over the typed query.
                        if (currentLetter.element != null) {
                            ds.getAllSongsByLetter("${currentLetter.element}%", inlinePageSize, offset)
                        } else if (q.isNotEmpty()) {
                            ds.getAllSongsByCombinedSearch(q, inlinePageSize, offset)
                        } else {
                            // With no letter and no query, the "%" pattern matches every title.
                            ds.getAllSongsByLetter("%", inlinePageSize, offset)
                        }
                    }
                }
            }
            // Any page shorter than the page size is treated as the last one.
            if (pageList.size < inlinePageSize) {
                hasMoreInline.element = false
            }
            if (reset) {
                inlineSongAdapter.element!!.submitList(pageList)
            } else {
                val mut = inlineSongAdapter.element!!.currentList.toMutableList()
                mut.addAll(pageList)
                inlineSongAdapter.element!!.submitList(mut)
            }
            // The offset counts database rows requested, not rows shown, so inserted suggestions
            // and filtered-out songs never shift the next page.
            currentInlineOffset.element += inlinePageSize
            isInlineLoading.element = false
        }
    }

    private fun openSlidingSidePanel(
        offscreenX: Float,
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentLetter: Ref.ObjectRef<Char?>
    ) {
        // Returning early while the panel is visible stops a second open from restarting the
        // animation and reloading the list.
        if (binding.layoutMainScreenInlineSearch.visibility == View.VISIBLE) return
        binding.layoutMainScreenInlineSearch.visibility = View.VISIBLE
        binding.layoutMainScreenInlineSearch.translationX = offscreenX
        binding.layoutMainScreenInlineSearch.alpha = 0f
        binding.layoutMainScreenInlineSearch.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(320)
            .setInterpolator(DecelerateInterpolator())
            .start()
        binding.etMainInlineSearch.requestFocus()
        loadInlineSongs(
            currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset,
            hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter,
            currentLetter, true
        )
    }

    private fun closePanelImpl(offscreenX: Float) {
        if (binding.layoutMainScreenInlineSearch.visibility != View.VISIBLE) return
        binding.layoutMainScreenInlineSearch.animate()
            .translationX(offscreenX)
            .alpha(0f)
            .setDuration(280)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // The panel becomes GONE only after the slide-out finishes, so the animation stays
                // visible.
                binding.layoutMainScreenInlineSearch.visibility = View.GONE
            }
            .start()
    }

    private fun selectLetter(
        selectedLetterBtn: Ref.ObjectRef<TextView?>,
        letterBtn: TextView,
        currentLetter: Ref.ObjectRef<Char?>,
        letter: String,
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>
    ) {
        // The previously selected letter button goes back to the unselected style before the new
        // one is highlighted.
        selectedLetterBtn.element?.setBackgroundResource(R.drawable.bg_hud_glass)
        selectedLetterBtn.element?.setTextColor(Color.parseColor("#94A3B8"))
        letterBtn.setBackgroundResource(R.drawable.bg_badge_gold)
        letterBtn.setTextColor(Color.BLACK)
        selectedLetterBtn.element = letterBtn
        // The search text is cleared because a letter overrides the query anyway.
        binding.etMainInlineSearch.setText("")
        
        // "ALL" means no letter filter, and "#" is stored as its own character. Any other label
        // uses its first character.
        currentLetter.element = if (letter == "ALL") {
            null
        } else if (letter == "#") {
            '#'
        } else {
            letter[0]
        }
        
        loadInlineSongs(
            currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset, hasMoreInline,
            isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter, currentLetter, true
        )
    }

    private fun onMenuItemSelected(
        menuItems: List<Pair<String, View.OnClickListener?>>,
        activeArtistFilter: Ref.ObjectRef<String?>,
        activeGenreFilter: Ref.ObjectRef<String?>,
        currentCategory: Ref.ObjectRef<String>,
        inlineHistoryAdapter: HistoryAdapter,
        inlineSongAdapter: Ref.ObjectRef<SongAdapter>,
        currentInlineOffset: Ref.IntRef,
        hasMoreInline: Ref.BooleanRef,
        isInlineLoading: Ref.BooleanRef,
        inlinePageSize: Int,
        currentLetter: Ref.ObjectRef<Char?>,
        menuItem: MenuItem
    ): Boolean {
        // The menu item id is used as an index into menuItems, so ids must run from 0 to size - 1.
        val selectedKey = menuItems[menuItem.itemId].first
        // Live TV and cinema leave the current category and list untouched.
        if (selectedKey == "livetv") {
            showLiveTvDialog()
        } else if (selectedKey == "cinema") {
            val cinemaIntent = Intent(this, CinemaActivity::class.java)
            startActivity(cinemaIntent)
        } else {
            // Filters are cleared before the label update and the reload, so neither sees the old
            // category's filters.
            activeArtistFilter.element = null
            activeGenreFilter.element = null
            currentCategory.element = selectedKey
            updateFilterDropdownLabel(currentCategory, activeArtistFilter, activeGenreFilter)
            loadInlineSongs(
                currentCategory, inlineHistoryAdapter, inlineSongAdapter, currentInlineOffset,
                hasMoreInline, isInlineLoading, inlinePageSize, activeArtistFilter, activeGenreFilter,
                currentLetter, true
            )
        }
        return true
    }

    private fun showControls() {
        if (!isControlsVisible) {
            isControlsVisible = true
            binding.layoutTopHud.visibility = View.VISIBLE
            binding.layoutTopHud.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(250)
                .start()
            binding.layoutBottomControls.visibility = View.VISIBLE
            binding.layoutBottomControls.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(250)
                .start()
            binding.layoutReservedQueue.animate()
                .translationY(0f)
                .setDuration(250)
                .start()
        }
        // The timer is rescheduled even when controls are already visible, so every call extends
        // the visible time.
        scheduleControlsAutoHide()
    }

    private fun hideControls() {
        // Controls stay up while any dialog registered through registerDialog is open.
        if (!isControlsVisible || activeDialogCount > 0) return
        isControlsVisible = false
        // Before layout the height is 0, so 150px is used as a fallback. The extra 30px moves each
        // bar fully off screen.
        val topH = if (binding.layoutTopHud.height > 0) binding.layoutTopHud.height.toFloat() else 150f
        binding.layoutTopHud.animate()
            .alpha(0f)
            .translationY(-(topH + 30f))
            .setDuration(300)
            .withEndAction {
                // If showControls runs during the fade-out, the flag is true again and the bar is
                // not hidden.
                if (!isControlsVisible) {
                    binding.layoutTopHud.visibility = View.GONE
                }
            }
            .start()
        val bottomH = if (binding.layoutBottomControls.height > 0) binding.layoutBottomControls.height.toFloat() else 150f
        binding.layoutBottomControls.animate()
            .alpha(0f)
            .translationY(bottomH + 30f)
            .setDuration(300)
            .withEndAction {
                if (!isControlsVisible) {
                    binding.layoutBottomControls.visibility = View.GONE
                }
            }
            .start()
        if (SongQueueManager.queue.isNotEmpty()) {
            binding.layoutReservedQueue.translationY = 0f
        }
    }

    private fun scheduleControlsAutoHide() {
        // Removing the pending callback first means only one hide is ever queued.
        autoHideHandler.removeCallbacks(autoHideRunnable)
        // No hide is queued while a dialog is open. The dismiss listener queues it once the count
        // reaches 0.
        if (activeDialogCount == 0) {
            autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS)
        }
    }

    private fun cancelControlsAutoHide() {
        autoHideHandler.removeCallbacks(autoHideRunnable)
    }

    private fun registerDialog(dialog: Dialog, maxWidthDp: Int = 0) {
        // The count allows nested dialogs. Controls hide only after the last one closes.
        activeDialogCount++
        cancelControlsAutoHide()
        showControls()
        
        if (maxWidthDp > 0) {
            dialog.window?.let { window ->
                val metrics = resources.displayMetrics
                val maxWidthPx = (maxWidthDp * metrics.density).toInt()
                val screenWidthPx = metrics.widthPixels
                // The width is 94% of the screen, capped at maxWidthDp. For example, a 1080px
                // screen at density 2.625 with maxWidthDp 480 gives a cap of 1260px, so the width
                // is 1015px.
                val targetWidth = (screenWidthPx * 0.94).toInt().coerceAtMost(maxWidthPx)
                window.setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        
        // This replaces any dismiss listener already set on the dialog.
        dialog.setOnDismissListener {
            // Clamping at 0 keeps an extra dismiss from driving the count negative and blocking
            // scheduling.
            activeDialogCount = (activeDialogCount - 1).coerceAtLeast(0)
            if (activeDialogCount == 0) {
                setFullScreen()
                scheduleControlsAutoHide()
            }
        }
    }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (!isControlsVisible) {
                showControls()
                // The first touch while controls are hidden only reveals them and is not passed to
                // the views underneath.
                return true
            } else {
                // A touch while controls are visible restarts the hide timer.
                scheduleControlsAutoHide()
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}

package com.selrovo.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.KaraokeScoreEngine
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.Song
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.ui.QueueAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    lateinit var binding: ActivityMainBinding
    lateinit var sfx: SoundEffectsManager
    var baseMediaFolder: File? = null
    var songsFolder: File? = null

    // OSD CLI System
    internal var osdCode: String = ""

    // Score Engine
    lateinit var scoreEngine: KaraokeScoreEngine
    var currentPlayingSong: Song? = null


    /**
     * Modern and beautiful Keypad Dialog (Kiosk style)
     */
    private fun showKeypadDialog() {
        // The translucent full-screen theme keeps the screen behind the keypad visible.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_keypad)
        showOsd() // Expand OSD panel at the same time

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) // No more black screen darkening
            setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

        val layoutOverlay = dialog.findViewById<View>(R.id.layoutKeypadOverlay)
        layoutOverlay?.setOnClickListener {
            dialog.dismiss()
        }

        val layoutRoot = dialog.findViewById<View>(R.id.layoutKeypadRoot)
        // The empty listener consumes taps on the keypad so they don't reach the overlay, which
        // dismisses the dialog.
        layoutRoot.setOnClickListener { /* intercept touches */ }

        val btn1stReserve = dialog.findViewById<Button>(R.id.btnKeypad1stReserve)
        val btnReserve = dialog.findViewById<Button>(R.id.btnKeypadReserve)
        val btnPlay = dialog.findViewById<Button>(R.id.btnKeypadPlay)
        val btnClose = dialog.findViewById<View>(R.id.btnCloseKeypad)
        
        // Docking bindings
        val btnDockLeft = dialog.findViewById<View>(R.id.btnDockLeft)
        val btnDockCenter = dialog.findViewById<View>(R.id.btnDockCenter)
        val btnDockRight = dialog.findViewById<View>(R.id.btnDockRight)
        val layoutHeader = dialog.findViewById<View>(R.id.layoutKeypadHeader)

        btnClose?.setOnClickListener { dialog.dismiss() }

        // Reset translation & Setup Docking & Dragging Listeners
        val metrics = resources.displayMetrics
        val density = metrics.density
        // The docking and drag bounds assume the keypad is 280dp wide. If the layout width
        // changes, this must change too or docking will misplace the keypad.
        val keypadW = (280 * density).toInt()
        
        layoutRoot.translationX = 0f
        layoutRoot.translationY = 0f

        btnDockRight?.setOnClickListener {
            layoutRoot.animate().translationX(0f).setDuration(200).start()
        }
        btnDockLeft?.setOnClickListener {
            // rootView width is 0 before layout, so this falls back to the display width.
            val sw = layoutRoot.rootView.width.takeIf { it > 0 } ?: metrics.widthPixels
            val margin = (32 * density).toInt()
            // At density 2 and width 1920, this gives -(1920 - 560 - 64) = -1296, leaving a 32dp
            // gap on the left.
            val targetTx = -(sw - keypadW - margin).toFloat()
            layoutRoot.animate().translationX(targetTx).setDuration(200).start()
        }
        btnDockCenter?.setOnClickListener {
            val sw = layoutRoot.rootView.width.takeIf { it > 0 } ?: metrics.widthPixels
            // At density 2 and width 1920, this gives -((1360 / 2) - 32) = -648.
            val targetTx = -((sw - keypadW) / 2f - (16 * density))
            layoutRoot.animate().translationX(targetTx).setDuration(200).start()
        }

        var startX = 0f
        var startY = 0f
        var origTx = 0f
        var origTy = 0f
        layoutHeader?.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the header moves with the drag.
                    // View-relative coordinates would shift under the finger.
                    origTx = layoutRoot.translationX
                    origTy = layoutRoot.translationY
                    startX = event.rawX
                    startY = event.rawY
                    true
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startX
                    val dy = event.rawY - startY
                    val sw = layoutRoot.rootView.width.takeIf { it > 0 } ?: metrics.widthPixels
                    val sh = layoutRoot.rootView.height.takeIf { it > 0 } ?: metrics.heightPixels
                    
                    // Translation 0 is the right-docked spot, so X runs negative toward the left.
                    // For example, at density 2 and width 1920, keypadW is 560, which gives minTx
                    // = -(1920 - 560 - 24) = -1336 and maxTx = 24.
                    val minTx = -(sw - keypadW - 12 * density)
                    val maxTx = 12 * density
                    // Assumes a keypad about 320dp tall. At density 2 and height 1080, the keypad
                    // can rise to -440 and drop to 60.
                    val minTy = -(sh - 320 * density)
                    val maxTy = 30 * density
                    
                    val newTx = (origTx + dx).coerceIn(minTx, maxTx)
                    val newTy = (origTy + dy).coerceIn(minTy, maxTy)
                    
                    layoutRoot.translationX = newTx
                    layoutRoot.translationY = newTy
                    true
                }
                else -> false
            }
        }

        val numButtons = mapOf(
            R.id.btnKey0 to "0", R.id.btnKey1 to "1", R.id.btnKey2 to "2",
            R.id.btnKey3 to "3", R.id.btnKey4 to "4", R.id.btnKey5 to "5",
            R.id.btnKey6 to "6", R.id.btnKey7 to "7", R.id.btnKey8 to "8", R.id.btnKey9 to "9"
        )

        for ((id, key) in numButtons) {
            dialog.findViewById<Button>(id).setOnClickListener {
                // Input is capped at 6 digits. Further presses are ignored with no sound.
                if (osdCode.length < 6) {
                    osdCode += key
                    key.toIntOrNull()?.let { sfx.playDigitVoice(it) }
                    showOsd()
                    updateOsdDisplay()
                }
            }
        }

        dialog.findViewById<Button>(R.id.btnKeyClear).setOnClickListener {
            clearOsd()
            sfx.playBeep(400, 50)
        }

        dialog.findViewById<Button>(R.id.btnKeyDel).setOnClickListener {
            // Deleting from an empty code does nothing, with no beep.
            if (osdCode.isNotEmpty()) {
                osdCode = osdCode.dropLast(1)
                sfx.playBeep(500, 40)
                updateOsdDisplay()
            }
        }

        btn1stReserve.setOnClickListener {
            firstReserveOsdSong()
            dialog.dismiss()
        }

        btnReserve.setOnClickListener {
            reserveOsdSong()
            dialog.dismiss()
        }

        btnPlay.setOnClickListener {
            playOsdSong()
            dialog.dismiss()
        }
        registerDialog(dialog)
        dialog.show()
        // Reapplied after show(), once the window exists, so the full-screen size, transparent
        // background and no-dim setting set before show() are kept.
        dialog.window?.let { win ->
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            win.setGravity(Gravity.FILL)
        }
    }

    /**
     * Modern Queue list dialog (Kiosk style)
     */
    private fun showQueueDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_queue)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rvQueue = dialog.findViewById<RecyclerView>(R.id.rvQueueList)
        val tvEmpty = dialog.findViewById<TextView>(R.id.tvQueueEmptyMsg)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseQueue)
        val btnClearAll = dialog.findViewById<Button>(R.id.btnClearAllQueue)

        rvQueue.layoutManager = LinearLayoutManager(this)

        val adapter = QueueAdapter(SongQueueManager.queue) { idx ->
            SongQueueManager.remove(idx)
            refreshQueueUi(tvEmpty, rvQueue)
        }
        rvQueue.adapter = adapter

        refreshQueueUi(tvEmpty, rvQueue)

        btnClearAll.setOnClickListener {
            SongQueueManager.clear()
            // The queue is already cleared, so the adapter is handed an empty list to match it.
            adapter.updateData(emptyList())
            refreshQueueUi(tvEmpty, rvQueue)
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        registerDialog(dialog)
        dialog.show()
    }

    private fun refreshQueueUi(tvEmpty: TextView, rvQueue: RecyclerView) {
        if (SongQueueManager.queue.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvQueue.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvQueue.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the score dashboard digits & results directly on full screen
     */
    internal fun showScoreOnScreen(scoreResult: KaraokeScoreEngine.ScoreResult? = null) {
        // With no result passed, scoring is ended here through stopSong().
        val result = scoreResult ?: scoreEngine.stopSong()
        val song = currentPlayingSong
        
        // Record the score in the background
        song?.let { s ->
            lifecycleScope.launch(Dispatchers.IO) {
                saveScore(s, result)
            }
        }
        
        // Clean up player visuals
        binding.layoutTopHud.visibility = View.GONE
        binding.karaokeLyricView.setSongPlaying(false)
        binding.karaokeLyricView.setLyrics(emptyList())
        binding.karaokeLyricView.setSongInfo("", "", "")
        binding.karaokeLyricView.visibility = View.GONE
        

        // Display the score
        binding.tvOsdPrompt.text = "YOUR SCORE IS"
        binding.tvOsdPrompt.setTextColor(Color.WHITE)
        binding.tvOsdPrompt.visibility = View.VISIBLE
        
        binding.tvOsdDigits.text = "  ${result.totalScore}  "
        // 90 and above is gold, 75 to 89 is cyan, and below 75 is red.
        if (result.totalScore >= 90) {
            binding.tvOsdDigits.setTextColor(Color.parseColor("#FFE600")) // Gold score
        } else if (result.totalScore >= 75) {
            binding.tvOsdDigits.setTextColor(Color.parseColor("#00E5FF"))
        } else {
            binding.tvOsdDigits.setTextColor(Color.parseColor("#FF5252"))
        }
        
        // A blank comment falls back to a fixed message.
        val comment = if (result.comment.isNotBlank()) result.comment.uppercase() else "CONGRATULATIONS!"
        binding.tvOsdSongPreview.text = comment
        binding.tvOsdSongPreview.setTextColor(Color.parseColor("#00E676"))
        binding.tvOsdSongPreview.visibility = View.VISIBLE
        
        // Configure score panel positioning and show it
        val params = binding.layoutOsdRemoteDigits.layoutParams as android.widget.RelativeLayout.LayoutParams
        // The top and right/end anchors are removed so that CENTER_IN_PARENT alone positions the
        // panel. The top margin is cleared so it doesn't push the panel off centre.
        params.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP)
        params.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT)
        params.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
        params.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT, android.widget.RelativeLayout.TRUE)
        params.topMargin = 0
        // Reassigning layoutParams makes the changed rules take effect.
        binding.layoutOsdRemoteDigits.layoutParams = params
        
        binding.layoutOsdRemoteDigits.visibility = View.VISIBLE
        
        // Play a random score theme
        sfx.playRandomScoreTheme()
        
        // Animate the score overlay
        lifecycleScope.launch {
            animateScoreOverlay()
        }
    }

    /**
     * Syncs the songs folder in the background.
     */
    internal fun checkAndSyncSongsInBackground(onCompleted: (() -> Unit)? = null) {
        // When songsFolder is unset, this falls back to "songs" under baseMediaFolder.
        val songsDir = songsFolder ?: File(baseMediaFolder, "songs")
        lifecycleScope.launch(Dispatchers.IO) {
            syncSongsFolder(songsDir, onCompleted)
        }
    }

}

package com.selrovo.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.LiveTvChannel
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.data.TmdbMovie
import com.selrovo.app.databinding.ActivityMainBinding
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.server.CloudRoomManager
import com.selrovo.app.server.KaraokeRemoteServer
import com.selrovo.app.ui.LiveTvAdapter
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {
    private lateinit var binding: ActivityMainBinding
    private lateinit var player: KaraokePlayer
    private lateinit var sfx: SoundEffectsManager
    private lateinit var bgManager: BackgroundManager

    private var cloudRoomManager: CloudRoomManager? = null
    private var remoteServer: KaraokeRemoteServer? = null

    // Auto-hide for the controls overlay on user inactivity
    private lateinit var autoHideHandler: Handler
    private lateinit var autoHideRunnable: Runnable
    
    // OSD (text overlay) auto-hide
    private lateinit var osdHideHandler: Handler
    private lateinit var osdHideRunnable: Runnable

    private fun showLiveTvDialog() {
        val liveDialog = Dialog(this)
        liveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        liveDialog.setContentView(R.layout.dialog_live_tv)
        liveDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // Adjust size to 90% dimensions
        val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
        val height = (resources.displayMetrics.heightPixels * 0.90).toInt()
        liveDialog.window?.setLayout(width, height)
        
        val btnCloseLiveTv: Button = liveDialog.findViewById(R.id.btnCloseLiveTv)
        val rvLiveTvChannels: RecyclerView = liveDialog.findViewById(R.id.rvLiveTvChannels)
        val layoutCategoryChips: LinearLayout = liveDialog.findViewById(R.id.layoutCategoryChips)
        val tvLiveTvLoading: TextView = liveDialog.findViewById(R.id.tvLiveTvLoading)
        
        // Channels are shown three per row.
        rvLiveTvChannels.layoutManager = GridLayoutManager(this, 3)
        
        // These locals are captured by the chip listeners, the adapter and the coroutine. Each
        // dialog instance keeps its own copy.
        var allChannels = listOf<LiveTvChannel>()
        var currentFiltered = listOf<LiveTvChannel>()
        var selectedCategory = "Lahat"
        var liveTvAdapter: LiveTvAdapter? = null
        
        fun renderCategoryChips(categories: List<String>) {
            layoutCategoryChips.removeAllViews()
            val catList = listOf("Lahat") + categories

            for (cat in catList) {
                val chip = TextView(this).apply {
                    text = cat
                    textSize = 11f
                    setTextColor(Color.parseColor(if (cat == selectedCategory) "#000000" else "#FFFFFF"))
                    setBackgroundResource(if (cat == selectedCategory) R.drawable.bg_badge_gold else R.drawable.bg_chip_category)
                    setPadding(24, 8, 24, 8)
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.marginEnd = 12
                    layoutParams = params
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        selectedCategory = cat
                        // Rebuilds every chip so the gold highlight moves to the new selection.
                        // The same categories list is reused, so "Lahat" is prepended again each
                        // time rather than duplicated.
                        renderCategoryChips(categories)
                        // The chip comparison is exact, but the channel match ignores case.
                        // "Lahat" is the show-all value and never filters.
                        currentFiltered = if (selectedCategory == "Lahat") {
                            allChannels
                        } else {
                            allChannels.filter { it.category.equals(selectedCategory, ignoreCase = true) }
                        }
                        liveTvAdapter?.updateData(currentFiltered)
                    }
                }
                layoutCategoryChips.addView(chip)
            }
        }

        // Stops karaoke playback and blanks the lyric view before the stream starts, so lyrics and
        // HUD song data are replaced by channel info. The dialog is dismissed last.
        liveTvAdapter = LiveTvAdapter(emptyList()) { channel ->
            if (player.isPlaying()) {
                player.stop()
            }
            clearOsd()
            hideOsd()
            binding.karaokeLyricView.setSongPlaying(false)
            binding.karaokeLyricView.setLyrics(emptyList())
            binding.karaokeLyricView.visibility = View.GONE
            
            bgManager.playLiveTvStream(channel.streamUrl)
            
            binding.tvHudSongTitle.text = "\uD83D\uDCFA LIVE TV: ${channel.name.uppercase()}"
            binding.tvHudSongSinger.text = "CATEGORY: ${channel.category.uppercase()}"
            binding.tvHudSongCode.text = "LIVE"
            binding.layoutTopHud.visibility = View.VISIBLE
            
            liveDialog.dismiss()
        }
        rvLiveTvChannels.adapter = liveTvAdapter
        
        tvLiveTvLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val channels = com.selrovo.app.data.LiveTvManager.fetchLiveTvChannels(this@MainActivity)
            allChannels = channels
            currentFiltered = channels
            // An empty result is shown as an error. The loading text stays visible, and no chips
            // or rows are rendered.
            if (channels.isEmpty()) {
                tvLiveTvLoading.text = "⚠️ Error retrieving Live TV channels."
            } else {
                tvLiveTvLoading.visibility = View.GONE
                // Categories are de-duplicated and sorted before "Lahat" is put in front.
                val categories = channels.map { it.category }.distinct().sorted()
                renderCategoryChips(categories)
                liveTvAdapter?.updateData(allChannels)
            }
        }
        
        btnCloseLiveTv.setOnClickListener {
            liveDialog.dismiss()
        }
        
        registerDialog(liveDialog, maxWidthDp = 720)
        liveDialog.show()
    }

    private fun resolveAndPlayMovieStream(movie: TmdbMovie, season: Int = 1, episode: Int = 1) {
        binding.layoutVideoLoading.visibility = View.VISIBLE
        binding.tvVideoLoadingText.text = "⏳ NAGLOLOAD NG CINEMA MOVIE..."
        
        // Itigil muna ang audio stream links ng video background
        if (bgManager.isPlaying()) bgManager.pause()
        
        binding.wvMainVideoEmbed.visibility = View.VISIBLE
        // Keeps the WebView drawn above its siblings in the same parent so the movie covers the
        // background video.
        binding.wvMainVideoEmbed.bringToFront()

        binding.wvMainVideoEmbed.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the embedded page start playback without a tap. The injected overlay click in
            // onPageFinished relies on this.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            databaseEnabled = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }

        binding.wvMainVideoEmbed.webChromeClient = object : WebChromeClient() {}

        binding.wvMainVideoEmbed.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation inside the WebView. Any URL containing one of
            // these substrings, including the broad "releases", never loads, and everything else
            // loads normally.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Harangin ang CloudStream 3 GitHub releases download popups kapag napindot ng user
                if (url != null && (url.contains("github.com/recloudstream") || url.contains("cloudstream-app") || url.contains("releases"))) {
                    return true 
                }
                return false 
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                binding.layoutVideoLoading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // ⚠️ DON'T hide loading here - video may still be buffering/processing
                // Only hide if URLs suggest we've reached the actual video player
                val finalUrl = url ?: ""
                // onPageFinished fires for every page the embed passes through. The loading
                // overlay is hidden only when the final URL contains one of these substrings;
                // otherwise it stays up until onReceivedError hides it.
                val isActualPlayer = finalUrl.contains("player") ||
                                   finalUrl.contains("embed") ||
                                   finalUrl.contains("watch") ||
                                   finalUrl.contains("vidsrc") ||
                                   finalUrl.contains("multiembed") ||
                                   finalUrl.contains("moviejoy")

                if (isActualPlayer) {
                    // We're on real player URL - hide loading after 2 second buffer
                    Handler(Looper.getMainLooper()).postDelayed({
                        binding.layoutVideoLoading.visibility = View.GONE
                    }, 2000)
                }

                // Pindutin ang play overlay ng video player kung mayroon
                view?.evaluateJavascript(
                    "(function(){" +
                    "var overlay = document.querySelector('.vjs-big-play-button, .jw-display-icon-icon, .plyr__control--overlaid, .play-overlay');" +
                    "if(overlay) { setTimeout(function() { overlay.click(); }, 1000); }" +
                    "})()", null
                )
            }

            // This overload also reports failed subresources, so a single failed request shows the
            // toast and hides the overlay even if the main page loaded.
            override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                super.onReceivedError(view, request, error)
                android.widget.Toast.makeText(this@MainActivity, "⚠️ Stream extraction failed. Try PlayerXtreme Player alignment player settings or options!", android.widget.Toast.LENGTH_LONG).show()
                binding.layoutVideoLoading.visibility = View.GONE
            }
        }

        // TV shows include season and episode in the embed path
        val streamUrl = if (movie.mediaType == "tv") {
            "https://vidsrc.to/embed/tv/${movie.id}/${season}/${episode}"
        } else {
            "https://vidsrc.to/embed/movie/${movie.id}"
        }
        binding.wvMainVideoEmbed.loadUrl(streamUrl)
    }

    override fun onResume() {
        super.onResume()
        setFullScreen()
        // Huwag i-resume ang bgManager kung may naka-play na pelikula sa wvMainVideoEmbed!
        if (binding.wvMainVideoEmbed.visibility != View.VISIBLE) {
            bgManager.resume()
        }
        refreshAvailableSongsCache()
        checkAndSyncSongsInBackground()
    }

    override fun onPause() {
        super.onPause()
        // Always pauses here, but onResume only resumes when no movie embed is showing.
        bgManager.pause()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Tanggalin ang auto-hide timers
        autoHideHandler.removeCallbacks(autoHideRunnable)
        osdHideHandler.removeCallbacks(osdHideRunnable)
        
        player.release()
        bgManager.release()
        sfx.release()

        remoteServer?.stop()

        cloudRoomManager?.stop()
        // Stops queue callbacks from reaching this activity after it is destroyed.
        SongQueueManager.removeListener(this)
    }

}

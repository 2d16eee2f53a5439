package com.selrovo.app

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.audio.SoundEffectsManager
import com.selrovo.app.data.BgvItem
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.ui.BgvAdapter
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    // ─── Components & Managers ──────────────────────────────────────────────
    private lateinit var bgManager: BackgroundManager
    private lateinit var sfx: SoundEffectsManager

    // Invoked once a picked custom video has been imported
    private var onCustomVideoImportedCallback: (() -> Unit)? = null

    /**
     * The picker launcher is registered as a property initializer because the activity result API
     * only accepts registration before the activity reaches STARTED. A null uri means the picker
     * was dismissed, so nothing is imported and the stored callback does not run.
     */
    private val pickCustomBgvLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) importCustomVideo(uri)
    }

    private fun downloadSingleBgv(
        item: BgvItem,
        bgvDir: File,
        layoutProgress: View,
        tvTitle: TextView,
        tvBytes: TextView,
        pbProgress: ProgressBar,
        adapter: BgvAdapter?,
        onComplete: () -> Unit
    ) {
        // The item is marked as downloading and progress is reset before the coroutine starts, so
        // the UI updates immediately.
        adapter?.setDownloading(item.id)
        layoutProgress.visibility = View.VISIBLE
        tvTitle.text = "Dina-download ang: ${item.name}..."
        tvBytes.text = "Inihahanda..."
        pbProgress.progress = 0

        // The download runs on the IO dispatcher inside lifecycleScope, so it is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            downloadSingleBgvTask(item, bgvDir, pbProgress, tvBytes, this@MainActivity, adapter, layoutProgress, onComplete)
        }
    }

    companion object {

        private fun onBgvDeleted(
            file: File,
            activity: MainActivity,
            targetDir: File,
            adapterRef: Ref.ObjectRef<BgvAdapter?>,
            item: BgvItem,
            officialCatalog: List<BgvItem>,
            bgvDir: File,
            tvBgvSummary: TextView,
            di: DialogInterface,
            i: Int
        ) {
            // The file is deleted before the directory is reloaded; otherwise the reload would
            // still list it. The delete result is not checked.
            file.delete()
            activity.bgManager.loadVideosFromDirectory(targetDir)
            val reloadedList = buildMergedList(officialCatalog, bgvDir)
            // Falls back to an empty name when nothing is playing, so the list is rebuilt without
            // an active item.
            val active = activity.bgManager.getCurrentVideoFile()?.name ?: ""
            adapterRef.element?.updateList(reloadedList, active)
            updateSummary(tvBgvSummary, bgvDir, targetDir, reloadedList)
            Toast.makeText(activity, "Nabura ang video: ${item.name}", Toast.LENGTH_SHORT).show()
        }

        /**
         * Exactly one button, activeBtn, gets the highlighted style and all others are reset, even
         * when the same filter is chosen again.
         */
        private fun setFilterActive(filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, activeBtn: TextView, category: String) {
            filterButtons.forEach { btn ->
                if (btn == activeBtn) {
                    btn.setBackgroundResource(R.drawable.bg_button_cyan)
                    btn.setTextColor(android.graphics.Color.BLACK)
                    btn.setTypeface(null, android.graphics.Typeface.BOLD)
                } else {
                    btn.setBackgroundResource(R.drawable.bg_hud_glass)
                    btn.setTextColor(android.graphics.Color.parseColor("#CBD5E1"))
                    btn.setTypeface(null, android.graphics.Typeface.NORMAL)
                }
            }
            adapter.element?.filterByCategory(category)
        }
        
        /**
         * Each filter handler passes its own button and a fixed category label.
         */
        private fun onFilterAllClicked(btnFilterAll: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterAll, "ALL")
        }

        private fun onFilter3DClicked(btnFilter3D: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilter3D, "3D")
        }

        private fun onFilterMotionClicked(btnFilterMotion: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterMotion, "Motion")
        }

        private fun onFilterNatureClicked(btnFilterNature: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterNature, "Nature")
        }

        private fun onFilterCustomClicked(btnFilterCustom: TextView, filterButtons: List<TextView>, adapter: Ref.ObjectRef<BgvAdapter?>, it: View) {
            setFilterActive(filterButtons, adapter, btnFilterCustom, "Custom")
        }

        private fun onNextBgvClicked(
            activity: MainActivity,
            currentActiveFilename: Ref.ObjectRef<String>,
            tvCurrentActiveBgv: TextView,
            adapter: Ref.ObjectRef<BgvAdapter?>,
            officialCatalog: List<BgvItem>,
            bgvDir: File,
            it: View
        ) {
            val nextFile = activity.bgManager.nextBackground()
            // A null result from nextBackground becomes an empty name, and that name is used for
            // the label, the list and the toast.
            currentActiveFilename.element = nextFile?.name ?: ""
            tvCurrentActiveBgv.text = currentActiveFilename.element
            adapter.element?.updateList(buildMergedList(officialCatalog, bgvDir), currentActiveFilename.element)
            activity.sfx.playBeep(880, 40)
            Toast.makeText(activity, "Nalipat sa: ${currentActiveFilename.element}", Toast.LENGTH_SHORT).show()
        }

        private fun onImportCustomBgvClicked(
            activity: MainActivity,
            tvCurrentActiveBgv: TextView,
            adapter: Ref.ObjectRef<BgvAdapter?>,
            btnFilterCustom: TextView,
            officialCatalog: List<BgvItem>,
            bgvDir: File,
            tvBgvSummary: TextView,
            targetDir: File,
            filterButtons: List<TextView>,
            it: View
        ) {
            // The refresh is stored on the activity before the picker opens, since the import
            // result arrives later. Each click replaces any earlier callback. It finishes by
            // selecting the Custom filter.
            activity.onCustomVideoImportedCallback = {
                val reloadedList = buildMergedList(officialCatalog, bgvDir)
                val currentStr = activity.bgManager.getCurrentVideoFile()?.name ?: ""
                tvCurrentActiveBgv.text = currentStr
                adapter.element?.updateList(reloadedList, currentStr)
                updateSummary(tvBgvSummary, bgvDir, targetDir, reloadedList)
                setFilterActive(filterButtons, adapter, btnFilterCustom, "Custom")
            }
            // Restricts the picker to video MIME types.
            activity.pickCustomBgvLauncher.launch("video/*")
        }
    }
}

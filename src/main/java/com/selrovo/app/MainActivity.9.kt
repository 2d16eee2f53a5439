package com.selrovo.app

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.BgvItem
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.data.SoundFontItem
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.ui.BgvAdapter
import java.io.File

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    lateinit var bgManager: BackgroundManager

    private fun showBgvManagerDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_bgv)
        // Colour 0 is fully transparent, so only the layout's own background is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))

        val btnClose = dialog.findViewById<TextView>(R.id.btnCloseBgv)
        val btnCloseFooter = dialog.findViewById<TextView>(R.id.btnCloseBgvFooter)
        val tvCurrentActiveBgv = dialog.findViewById<TextView>(R.id.tvCurrentActiveBgv)
        val btnNextQuick = dialog.findViewById<TextView>(R.id.btnNextBgvQuick)
        val btnImportCustom = dialog.findViewById<TextView>(R.id.btnImportCustomBgv)

        val btnFilterAll = dialog.findViewById<TextView>(R.id.btnFilterAll)
        val btnFilter3D = dialog.findViewById<TextView>(R.id.btnFilter3D)
        val btnFilterMotion = dialog.findViewById<TextView>(R.id.btnFilterMotion)
        val btnFilterNature = dialog.findViewById<TextView>(R.id.btnFilterNature)
        val btnFilterCustom = dialog.findViewById<TextView>(R.id.btnFilterCustom)

        val rvVideos = dialog.findViewById<RecyclerView>(R.id.rvBgvVideos)
        val tvBgvEmpty = dialog.findViewById<TextView>(R.id.tvBgvEmpty)
        val tvBgvSummary = dialog.findViewById<TextView>(R.id.tvBgvSummary)

        val layoutProgress = dialog.findViewById<View>(R.id.layoutBgvProgress)
        val tvProgressTitle = dialog.findViewById<TextView>(R.id.tvBgvProgressTitle)
        val tvProgressBytes = dialog.findViewById<TextView>(R.id.tvBgvProgressBytes)
        val pbProgress = dialog.findViewById<ProgressBar>(R.id.pbBgvProgress)

        rvVideos.layoutManager = LinearLayoutManager(this)

        // getExternalFilesDir returns null when shared storage is unavailable, so app-private
        // internal storage is used instead.
        val targetDir = getExternalFilesDir(null) ?: filesDir
        val bgvDir = File(targetDir, "bgv")
        if (!bgvDir.exists()) {
            bgvDir.mkdirs()
        }

        // Ang Official Catalog ng mga offline video
        val cloudDomain = "https://bgv-files.example"
        val officialCatalog = listOf(
            BgvItem("3d_sayaw1", "Sayaw 1 (Dancers)", "3D", "Sayaw1.mp4", 22043061L, "3D/Sayaw1.mp4", "$cloudDomain/bgv/3D/Sayaw1.mp4"),
            BgvItem("3d_sayaw2", "Sayaw 2 (Dancers)", "3D", "Sayaw2.mp4", 25000000L, "3D/Sayaw2.mp4", "$cloudDomain/bgv/3D/Sayaw2.mp4"),
            BgvItem("3d_sayaw3", "Sayaw 3 (Dancers)", "3D", "Sayaw3.mp4", 79000000L, "3D/Sayaw3.mp4", "$cloudDomain/bgv/3D/Sayaw3.mp4"),

            BgvItem("motion_1", "Motion Graphics 1", "Motion", "motion1.mp4", 29287197L, "Motion/motion1.mp4", "$cloudDomain/bgv/Motion/motion1.mp4"),
            BgvItem("motion_2", "Motion Graphics 2", "Motion", "motion2.mp4", 18771034L, "Motion/motion2.mp4", "$cloudDomain/bgv/Motion/motion2.mp4"),
            BgvItem("motion_3", "Motion Graphics 3", "Motion", "motion3.mp4", 20211436L, "Motion/motion3.mp4", "$cloudDomain/bgv/Motion/motion3.mp4"),
            BgvItem("motion_4", "Motion Graphics 4", "Motion", "motion4.mp4", 21064272L, "Motion/motion4.mp4", "$cloudDomain/bgv/Motion/motion4.mp4"),

            BgvItem("nature_1", "Nature & Scenery 1", "Nature", "Video1.mp4", 56434177L, "Nature/Video1.mp4", "$cloudDomain/bgv/Nature/Video1.mp4"),
            BgvItem("nature_2", "Nature & Scenery 2", "Nature", "Video2.mp4", 58451783L, "Nature/Video2.mp4", "$cloudDomain/bgv/Nature/Video2.mp4"),
            BgvItem("nature_3", "Nature & Scenery 3", "Nature", "Video3.mp4", 57677817L, "Nature/Video3.mp4", "$cloudDomain/bgv/Nature/Video3.mp4"),
            BgvItem("nature_4", "Nature & Scenery 4", "Nature", "Video4.mp4", 61476385L, "Nature/Video4.mp4", "$cloudDomain/bgv/Nature/Video4.mp4")
        )

        // If the manager reports no current video, "motion2.mp4" is shown as active even when it
        // is not installed.
        var currentActiveFilename = bgManager.getCurrentVideoFile()?.name ?: "motion2.mp4"
        tvCurrentActiveBgv.text = currentActiveFilename

        // This is declared before construction so the callbacks below can refer to the adapter.
        // They only run after it has been assigned.
        var adapter: BgvAdapter? = null

        fun isDownloaded(item: BgvItem): Boolean {
            val strictPath = item.getLocalFile(bgvDir)
            val f1 = File(bgvDir, item.filename)
            val f2 = File(targetDir, item.filename)
            // A copy counts as installed only if it is larger than 100,000 bytes. Three places are
            // checked: the item's own local path under bgvDir, then bgvDir/filename, then
            // targetDir/filename. A smaller or empty file at any of them is ignored.
            return (strictPath.exists() && strictPath.length() > 100_000L) ||
                   (f1.exists() && f1.length() > 100_000L) ||
                   (f2.exists() && f2.length() > 100_000L)
        }

        // This checks the same three places in the same order as isDownloaded. If none qualifies
        // it still returns the item's own local path, which may not exist, so callers must check
        // exists() before using it.
        fun getExistingFile(item: BgvItem): File {
            val strictPath = item.getLocalFile(bgvDir)
            val f1 = File(bgvDir, item.filename)
            val f2 = File(targetDir, item.filename)
            return if (strictPath.exists() && strictPath.length() > 100_000L) strictPath
                   else if (f1.exists() && f1.length() > 100_000L) f1
                   else if (f2.exists() && f2.length() > 100_000L) f2
                   else strictPath
        }

        // I-merge ang catalog ng mga opisyal na video at mga custom na video na nasa loob na rin ng folder
        fun buildMergedList(): List<BgvItem> {
            val list = officialCatalog.toMutableList()
            if (bgvDir.exists()) {
                // walkTopDown also descends into subfolders, so official files under 3D/, Motion/
                // and Nature/ are found here too and are dropped by the name check below.
                val customVids = bgvDir.walkTopDown().filter {
                    it.isFile && (it.extension.equals("mp4", true) || it.extension.equals("mkv", true))
                }.toList()

                for (f in customVids) {
                    // Matching is by file name only and ignores case, so a file named like an
                    // official item is never listed twice, whatever folder it sits in. Custom
                    // items added earlier are in the list too, so a second file with the same name
                    // in another subfolder is also skipped.
                    val exists = list.any { it.filename.equals(f.name, ignoreCase = true) }
                    if (!exists) {
                        val rel = f.relativeTo(bgvDir).path
                        val catGroup = if (f.parentFile?.name?.equals("Custom", true) == true) "Custom" else "Custom"
                        // Underscores in the file name become spaces for the display name, e.g.
                        // "my_video.mp4" shows as "my video".
                        val niceName = f.nameWithoutExtension.replace("_", " ")
                        list.add(BgvItem(
                            id = "local_${f.name.hashCode()}",
                            name = niceName,
                            category = catGroup,
                            filename = f.name,
                            sizeBytes = f.length(),
                            localRelativePath = rel,
                            cloudUrl = "",
                            isCustom = true
                        ))
                    }
                }
            }
            return list
        }

        fun updateSummary(items: List<BgvItem>) {
            val downloadedCount = items.count { isDownloaded(it) }
            // Totals use the length of the file actually found on disk, not the sizeBytes in the
            // catalog.
            val totalBytes = items.filter { isDownloaded(it) }.sumOf { getExistingFile(it).length() }
            tvBgvSummary.text = "$downloadedCount na background video ang naka-install (${SoundFontItem.formatBytes(totalBytes)})"
        }

        val allItems = buildMergedList()
        updateSummary(allItems)

        adapter = BgvAdapter(
            videos = allItems,
            activeFilename = currentActiveFilename,
            isDownloaded = { isDownloaded(it) },
            onSelect = { item ->
                val file = getExistingFile(item)
                if (file.exists()) {
                    bgManager.playSpecificVideo(file)
                    currentActiveFilename = file.name
                    tvCurrentActiveBgv.text = currentActiveFilename
                    // The list is rebuilt rather than reused so that files added or removed on
                    // disk since it was opened are reflected.
                    adapter?.updateList(buildMergedList(), currentActiveFilename)
                    Toast.makeText(this@MainActivity, "🎬 Aktibo na: ${item.name}!", Toast.LENGTH_SHORT).show()
                }
            },
            onDownload = { item ->
                downloadSingleBgv(item, bgvDir, layoutProgress, tvProgressTitle, tvProgressBytes, pbProgress, adapter) {
                    val freshList = buildMergedList()
                    // The manager's current file is preferred after a download, in case playback
                    // changed. Otherwise the last name picked in this dialog is kept.
                    val activeNow = bgManager.getCurrentVideoFile()?.name ?: currentActiveFilename
                    tvCurrentActiveBgv.text = activeNow
                    adapter?.updateList(freshList, activeNow)
                    updateSummary(freshList)
                }
            },
            onDelete = { item ->
                val fileToDel = getExistingFile(item)
                if (fileToDel.exists()) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Kumpirmasyon")
                        .setMessage("Nais mo bang burahin ang background video na '${item.name}'?")
                        .setPositiveButton("Burahin") { _, _ ->
                            if (fileToDel.delete()) {
                                val refreshed = buildMergedList()
                                // An empty name is passed when nothing is playing, so no row
                                // matches as active.
                                adapter?.updateList(refreshed, bgManager.getCurrentVideoFile()?.name ?: "")
                                updateSummary(refreshed)
                                Toast.makeText(this@MainActivity, "🗑 Nabura na: ${item.name}", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("Kanselahin", null)
                        .show()
                }
            }
        )
        rvVideos.adapter = adapter

        val filterButtons = listOf(btnFilterAll, btnFilter3D, btnFilterMotion, btnFilterNature, btnFilterCustom)

        btnFilterAll.setOnClickListener {
            // Every filter button is reset first, so exactly one stays highlighted.
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterAll.setBackgroundResource(R.drawable.bg_button_primary)
            adapter?.filterBy("All")
        }

        btnFilter3D.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilter3D.setBackgroundResource(R.drawable.bg_button_primary)
            adapter?.filterBy("3D")
        }

        btnFilterMotion.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterMotion.setBackgroundResource(R.drawable.bg_button_primary)
            adapter?.filterBy("Motion")
        }

        btnFilterNature.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterNature.setBackgroundResource(R.drawable.bg_button_primary)
            adapter?.filterBy("Nature")
        }

        btnFilterCustom.setOnClickListener {
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterCustom.setBackgroundResource(R.drawable.bg_button_primary)
            adapter?.filterBy("Custom")
        }

        btnNextQuick.setOnClickListener {
            bgManager.switchNextBackgroundVideo()
            val nextFile = bgManager.getCurrentVideoFile()
            // A null result after switching means there is no installed video to show.
            if (nextFile != null) {
                currentActiveFilename = nextFile.name
                tvCurrentActiveBgv.text = currentActiveFilename
                adapter?.updateList(buildMergedList(), currentActiveFilename)
                Toast.makeText(this, "⏭ Lumipat na sa susunod na BGV: ${nextFile.name}", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Walang ibang naka-install na video para lumipat. Mag-download muna sa itaas!", Toast.LENGTH_SHORT).show()
            }
        }

        // I-refresh ang listahan para lumabas ang mga custom video na nasa bgv folder
        btnImportCustom.setOnClickListener {
            val refreshed = buildMergedList()
            // The name shown in the header is used as the active one, so it must be kept in sync
            // whenever the active video changes.
            adapter?.updateList(refreshed, tvCurrentActiveBgv.text.toString())
            filterButtons.forEach { btn -> btn.setBackgroundResource(R.drawable.bg_button_secondary) }
            btnFilterCustom.setBackgroundResource(R.drawable.bg_button_primary)
            adapter?.filterBy("Custom")
            updateSummary(refreshed)
            Toast.makeText(this, "📁 Ilagay ang mga MP4/MKV sa: ${bgvDir.absolutePath}", Toast.LENGTH_LONG).show()
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        btnCloseFooter.setOnClickListener {
            dialog.dismiss()
        }

        registerDialog(dialog, 560)
        dialog.show()
    }

}

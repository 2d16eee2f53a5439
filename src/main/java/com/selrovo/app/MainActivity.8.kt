package com.selrovo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.data.SoundFontItem
import com.selrovo.app.media.BackgroundManager
import com.selrovo.app.server.CloudRoomManager
import com.selrovo.app.server.KaraokeRemoteServer
import com.selrovo.app.ui.SoundFontAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {

    internal var remoteServer: KaraokeRemoteServer? = null
    private var cloudRoomManager: CloudRoomManager? = null

    /**
     * RGB_565 is enough because every pixel is opaque black or white. The bitmap takes the
     * matrix's size, so a 512 request gives a 512×512 image.
     */
    private fun generateQrBitmap(content: String, size: Int = 512): Bitmap {
        val writer = QRCodeWriter()
        val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size)
        val width = bitMatrix.width
        val height = bitMatrix.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    private fun showRemoteConnectionDialog() {
        // With no server or room, the QR still encodes the loopback address and the "----"
        // placeholder PIN.
        val ipUrl = remoteServer?.getLocalIpAddress() ?: "127.0.0.1"
        var pin = cloudRoomManager?.getRoomPin() ?: "----"
        // Port 8088 must match the port the remote server listens on. It is also repeated in the
        // Wi-Fi label text.
        val localAddress = "http://$ipUrl:8088"

        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_remote_qr)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val ivQrCode = dialog.findViewById<ImageView>(R.id.ivQrCode)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseQr)
        val btnTabWifiApp = dialog.findViewById<Button>(R.id.btnTabWifiApp)
        val btnTabCloudWeb = dialog.findViewById<Button>(R.id.btnTabCloudWeb)
        val tvQrRoomPin = dialog.findViewById<TextView>(R.id.tvQrRoomPin)
        val tvQrWebUrl = dialog.findViewById<TextView>(R.id.tvQrWebUrl)
        val tvQrSubtitle = dialog.findViewById<TextView>(R.id.tvQrSubtitle)

        // Starting false makes the first updateTabs call show the cloud web tab.
        var isWifiApp = false

        fun updateTabs() {
            if (isWifiApp) {
                // Wi-Fi Tab Design
                btnTabWifiApp?.setBackgroundResource(R.drawable.bg_button_amber)
                btnTabWifiApp?.setTextColor(android.graphics.Color.BLACK)
                btnTabCloudWeb?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                btnTabCloudWeb?.setTextColor(android.graphics.Color.parseColor("#94A3B8"))

                tvQrSubtitle?.text = "Para sa Karaoke Remote APK o Local Wi-Fi:"
                tvQrRoomPin?.text = "ROOM PIN: $pin"

                // Shows the Wi-Fi IP together with the room PIN
                tvQrWebUrl?.text = "Wi-Fi IP: $ipUrl:8088 (PIN: $pin)"

                // Wi-Fi link with the '/r/PIN' path
                val deepLinkUrl = "$localAddress/r/$pin"
                renderQr(ivQrCode, deepLinkUrl)
            } else {
                // Web Tab Design
                btnTabCloudWeb?.setBackgroundResource(R.drawable.bg_button_amber)
                btnTabCloudWeb?.setTextColor(android.graphics.Color.BLACK)
                btnTabWifiApp?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                btnTabWifiApp?.setTextColor(android.graphics.Color.parseColor("#94A3B8"))

                tvQrSubtitle?.text = "I-scan gamit ang Camera o Web Remote (iPhone / Android):"
                tvQrRoomPin?.text = "ROOM PIN: $pin"

                // Set the static text row to show the formatted web URL cleanly
                val cleanDomain = "sing-room.example"
                tvQrWebUrl?.text = "$cleanDomain/r/$pin"

                // Supply the full cloud link with https:// for camera browser/web support
                val cloudRemoteUrl = "https://sing-room.example/r/$pin"
                renderQr(ivQrCode, cloudRemoteUrl)
            }
        }

        // Refresh the QR when the room PIN changes
        cloudRoomManager?.setOnPinChangedListener { newPin ->
            pin = newPin
            // The UI is updated only while the dialog is visible. The pin variable still changes,
            // so a later redraw uses it.
            if (dialog.isShowing) {
                tvQrRoomPin?.text = "ROOM PIN: $newPin"
                updateTabs() // redraw both URLs with new PIN instantly
            }
        }

        btnTabWifiApp?.setOnClickListener {
            isWifiApp = true
            updateTabs()
        }

        btnTabCloudWeb?.setOnClickListener {
            isWifiApp = false
            updateTabs()
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // Clearing the listener on dismiss stops PIN changes from reaching this dismissed dialog's
        // views.
        dialog.setOnDismissListener {
            cloudRoomManager?.setOnPinChangedListener(null)
        }

        // Initialize defaults (Web remote selected first)
        updateTabs()

        registerDialog(dialog, 380)
        dialog.show()
    }

    /**
     * QR generation runs on Dispatchers.Default and only setImageBitmap runs on Main. Encoding
     * errors are printed and leave the previous image in place.
     */
    private fun renderQr(ivQrCode: ImageView, url: String) {
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val qrBitmap = generateQrBitmap(url, 512)
                withContext(Dispatchers.Main) {
                    ivQrCode.setImageBitmap(qrBitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showSoundFontDialog() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_soundfont)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val btnClose = dialog.findViewById<Button>(R.id.btnCloseSoundFont)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancelSoundFont)
        val btnApply = dialog.findViewById<Button>(R.id.btnApplySoundFont)
        val tvCurrentActiveSf = dialog.findViewById<TextView>(R.id.tvCurrentActiveSf)
        val tvCurrentActiveSize = dialog.findViewById<TextView>(R.id.tvCurrentActiveSize)
        val rvSoundFonts = dialog.findViewById<RecyclerView>(R.id.rvSoundFonts)
        val pbLoading = dialog.findViewById<ProgressBar>(R.id.pbLoadingSoundFonts)
        val tvEmpty = dialog.findViewById<TextView>(R.id.tvEmptySoundFonts)

        val layoutProgress = dialog.findViewById<LinearLayout>(R.id.layoutSfProgress)
        val tvDownloadStatus = dialog.findViewById<TextView>(R.id.tvSfDownloadStatus)
        val tvDownloadPercent = dialog.findViewById<TextView>(R.id.tvSfDownloadProgressPercent)
        val pbDownload = dialog.findViewById<ProgressBar>(R.id.pbSfDownload)
        val tvDownloadBytes = dialog.findViewById<TextView>(R.id.tvSfDownloadBytes)

        rvSoundFonts.layoutManager = LinearLayoutManager(this)

        val prefs = getSharedPreferences("karaoke_settings", Context.MODE_PRIVATE)
        // Falls back to internal storage when external storage is unavailable. mkdirs has no
        // effect if the folder already exists.
        val soundDir = File(getExternalFilesDir(null) ?: filesDir, "sound")
        soundDir.mkdirs()

        val activeSfFilename = prefs.getString("active_soundfont_filename", "soundfont.sf2") ?: "soundfont.sf2"
        val activeSfFile = File(soundDir, activeSfFilename)
        var activeSfName = prefs.getString("active_soundfont_name", null)

        // Failsafe sync labels
        if (activeSfName == null) {
            activeSfName = if (activeSfFile.exists() && activeSfFile.length() < 30000000L) "reyna se" else "Dream SAM2634 (Megapro / Platinum)"
            prefs.edit().putString("active_soundfont_name", activeSfName).apply()
        } else if (activeSfFile.exists() && activeSfFile.length() < 30000000L && activeSfName.contains("Dream", true)) {
            activeSfName = if (activeSfFile.exists() && activeSfFile.length() < 30000000L) "reyna se" else "Dream SAM2634 (Megapro / Platinum)"
            prefs.edit().putString("active_soundfont_name", activeSfName).apply()
        }

        // A missing active file shows "0 MB" instead of failing on the size lookup.
        val currentSizeFormatted = if (activeSfFile.exists()) SoundFontItem.formatBytes(activeSfFile.length()) else "0 MB"

        tvCurrentActiveSf.text = activeSfName
        tvCurrentActiveSize.text = currentSizeFormatted

        btnClose.setOnClickListener { dialog.dismiss() }
        btnCancel.setOnClickListener { dialog.dismiss() }

        // A sound font counts as present when its file is larger than 100 KB; a bundled
        // soundfont.sf2 of 15-25 MB stands in for the "reyna" item.
        val soundDirFinal = soundDir
        // A file counts only above 100,000 bytes, so empty or partial downloads read as missing.
        // The "reyna" item (id 11 or a name containing "reyna") also counts when soundfont.sf2 is
        // 15,000,000 to 25,000,000 bytes. resolveTargetFile must apply the same rules in the same
        // order, or the Apply/Update label will disagree with what Apply does.
        val isDownloaded: (SoundFontItem) -> Boolean = { sf ->
            val targetFile = File(soundDirFinal, sf.localFilename)
            val fallbackFile = File(soundDirFinal, sf.filename)
            val defaultSoundfontFile = File(soundDirFinal, "soundfont.sf2")

            val isPreInstalledReyna = (sf.id == 11 || sf.name.contains("reyna", ignoreCase = true)) &&
                    defaultSoundfontFile.exists() &&
                    defaultSoundfontFile.length() in 15000000L..25000000L

            (targetFile.exists() && targetFile.length() > 100000L) ||
                    (fallbackFile.exists() && fallbackFile.length() > 100000L) ||
                    isPreInstalledReyna
        }

        // The order is localFilename, then filename, then the bundled soundfont.sf2 for the
        // "reyna" item. When nothing qualifies, it returns the localFilename path so a download
        // has a destination.
        val resolveTargetFile: (SoundFontItem) -> File = { sf ->
            val targetFile = File(soundDirFinal, sf.localFilename)
            val fallbackFile = File(soundDirFinal, sf.filename)
            val defaultSoundfontFile = File(soundDirFinal, "soundfont.sf2")

            when {
                targetFile.exists() && targetFile.length() > 100000L -> targetFile
                fallbackFile.exists() && fallbackFile.length() > 100000L -> fallbackFile
                (sf.id == 11 || sf.name.contains("reyna", ignoreCase = true)) &&
                        defaultSoundfontFile.exists() &&
                        defaultSoundfontFile.length() in 15000000L..25000000L -> defaultSoundfontFile
                else -> targetFile
            }
        }

        // This stays null until the list loads. An Apply tap before then, or after an empty or
        // failed fetch, shows the "select first" toast.
        var adapter: SoundFontAdapter? = null

        pbLoading.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            // Any fetch or conversion error becomes an empty list, which shows the empty-state
            // text instead of crashing.
            val fetchedList = try {
                listMusicSoundFontsService().map { dto ->
                    SyncAdapter.convertMusicSfDtoToSoundFontItem(dto)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }

            withContext(Dispatchers.Main) {
                pbLoading.visibility = View.GONE
                if (fetchedList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    // Returning here leaves the adapter null and the Apply label untouched.
                    return@withContext
                }
                rvSoundFonts.adapter = SoundFontAdapter(
                    list = fetchedList,
                    isDownloaded = isDownloaded,
                    currentActiveName = activeSfName,
                    currentActiveFilename = activeSfFilename,
                    onItemSelected = { selected ->
                        updateApplyButtonState(btnApply, isDownloaded, selected)
                    }
                ).also { adapter = it }
                // Sets the initial label from the adapter's preselected item, since onItemSelected
                // fires only on user selection.
                updateApplyButtonState(btnApply, isDownloaded, adapter?.selectedItem)
            }
        }

        btnApply.setOnClickListener {
            val selected = adapter?.selectedItem
            if (selected == null) {
                Toast.makeText(this, "Pumili muna ng SoundFont sa listahan.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The download name is always localFilename, even when the resolved file came from the
            // filename fallback.
            val targetFilename = selected.localFilename
            val targetFile = resolveTargetFile(selected)

            // This repeats the 100,000-byte test, so a resolved soundfont.sf2 or fallback file is
            // applied without downloading.
            if (targetFile.exists() && targetFile.length() > 100000L) {
                applySoundFontDirectly(selected, targetFile, dialog)
            } else {
                // Download the sound font before applying it
                btnApply.isEnabled = false
                btnCancel.isEnabled = false
                btnClose.isEnabled = false

                layoutProgress.visibility = View.VISIBLE
                pbDownload.progress = 0
                tvDownloadPercent.text = "0%"
                tvDownloadStatus.text = "Kumukonekta sa server para sa ${selected.name}..."
                tvDownloadBytes.text = "0 MB / ${selected.fileSizeFormatted}"

                lifecycleScope.launch(Dispatchers.IO) {
                    downloadSelectedSoundFont(soundDir, targetFilename, selected, targetFile, tvDownloadStatus, pbDownload, tvDownloadPercent, tvDownloadBytes, this@MainActivity, dialog, btnApply, btnCancel, btnClose, layoutProgress)
                }

            }
        }

        registerDialog(dialog, 560)
        dialog.show()
    }

    /**
     * Only the label changes, and the button stays tappable. With no selection it reads "APPLY",
     * and the click handler then shows the toast.
     */
    private fun updateApplyButtonState(btnApply: Button, isDownloaded: (SoundFontItem) -> Boolean, selected: SoundFontItem?) {
        if (selected == null) {
            btnApply.text = "APPLY"
            return
        }
        if (isDownloaded(selected)) {
            btnApply.text = "APPLY"
        } else {
            btnApply.text = "UPDATE"
        }
    }

    private fun applySoundFontDirectly(selected: SoundFontItem, sfFile: File, dialog: android.app.Dialog) {
        lifecycleScope.launch(Dispatchers.IO) {
            applySoundFontCoroutine(this@MainActivity, sfFile, selected, dialog)
        }
    }

    private fun importCustomBgvVideo(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            importCustomBgvVideoCoroutine(this@MainActivity, uri)
        }
    }
}

/*
 * Runs the app's start path once under Robolectric with native graphics on a 1280dp by 720dp
 * landscape screen. It restores saved storage, drives the splash until it starts an activity or
 * stalls, follows into MainActivity, then saves storage again. Both phases poll with idle() and
 * watch ShadowDialog's latest dialog, pressing the negative button of each new one. shoot()
 * renders every screen it reaches, naming files by the shared shots counter in call order, and
 * splashDialog is shared so the karaoke phase ignores the splash's dialog.
 */
package com.selrovo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.selrovo.app.data.KaraokeDatabase
import java.io.File
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command, not a test (the test run picks up only *Test):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, launches SplashDownloaderActivity as the launcher does, lets it run,
 * follows it into MainActivity, and saves a PNG of each screen it reaches (an update dialog over its
 * screen, whose "Magpatuloy" it then presses) in target/start/, printing each path and the screen's
 * texts. The app's storage is kept in target/start/storage, so a second run starts from what the
 * first one left.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartApp {
    /**
     * Resolves to a start folder beside the resource APK named in Robolectric's
     * test_config.properties; if that resource is missing, the !! throws when the class is
     * created.
     */
    private val out = File(Properties().apply {
        StartApp::class.java.getResourceAsStream("/com/android/tools/test_config.properties")!!.use { load(it) }
    }.getProperty("android_resource_apk")).parentFile.resolve("start")
    /**
     * shoot() increments this before naming a file, so numbering starts at 01.
     */
    private var shots = 0

    @Test
    fun start() {
        standin.StandInServer.ensureStarted()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val storage = File(out, "storage")
        val dirs = mapOf<String, File>("data" to app.dataDir, "external" to app.getExternalFilesDir(null)!!)
        // Only PNGs are deleted, so the storage folder from the last run survives for the copy
        // below.
        out.listFiles { f -> f.name.endsWith(".png") }?.forEach { it.delete() }
        println("start: storage ${if (storage.isDirectory) "from the last run, " else "new, "}${storage.absolutePath}")
        // Saved folders are copied over the app's own before the splash starts; a missing saved
        // folder is skipped.
        dirs.forEach { (name, dir) -> File(storage, name).takeIf { it.isDirectory }?.copyRecursively(dir, overwrite = true) }

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashDownloaderActivity::class.java)
        val splash = Robolectric.buildActivity(SplashDownloaderActivity::class.java, launch).setup().get()
        fun splashTexts() = splash.binding.run { listOf(tvStatus, tvPercentage, tvDetail, tvServerStatus) }.texts()
        var next: Intent? = null
        var seen = splashTexts()
        // Reset whenever a splash text changes, so the loop gives up only after 30 s without any
        // change, not after 30 s in all.
        var since = System.currentTimeMillis()
        var splashDialog: Dialog? = null
        while (next == null && System.currentTimeMillis() - since < 30_000) {
            idle()
            next = shadowOf(splash).nextStartedActivity
            val dialog = ShadowDialog.getLatestDialog()
            // ShadowDialog keeps reporting the same latest dialog on later rounds, so splashDialog
            // makes each dialog get shot and clicked only once.
            if (dialog != null && dialog !== splashDialog && dialog.isShowing) {
                splashDialog = dialog
                shoot("splash-update-dialog", splash, dialog, "splash: ${splashTexts()}\n  dialog: ${dialogTexts(dialog)}")
                (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            }
            if (splashTexts() != seen) { seen = splashTexts(); since = System.currentTimeMillis() }
        }
        // Taken whether or not an activity started.
        shoot("splash", splash, null, "splash: ${splashTexts()}")

        if (next != null) {
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            fun mainTexts() = "HUD: " + main.binding.run { listOf(tvHudSongCode, tvHudSongTitle, tvHudSongSinger, tvHudKey, tvHudTempo) }.texts() +
                " | songs in its database: " + runBlocking { KaraokeDatabase.getInstance(main).getTotalSongCount() }
            // Waits at most 5 s for a new dialog on the karaoke screen; the splash's dialog may
            // still be the latest and is skipped by identity.
            val until = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < until) {
                idle()
                val dialog = ShadowDialog.getLatestDialog()
                if (dialog != null && dialog !== splashDialog && dialog.isShowing) {
                    shoot("karaoke-update-dialog", main, dialog, "karaoke screen: ${mainTexts()}\n  dialog: ${dialogTexts(dialog)}")
                    (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                    // One more round so the click is processed before the final shot.
                    idle()
                    break
                }
            }
            shoot("karaoke", main, null, "karaoke screen: ${mainTexts()}")
        } else {
            println("start: the splash stayed (no change for 30 s)")
        }

        // The database singleton is dropped and pending SharedPreferences writes are finished
        // before the folders are copied, so the copy holds what the app wrote.
        KaraokeDatabase.resetInstance()
        android.app.QueuedWork.waitToFinish()
        // The saved copy is replaced as a whole, not merged.
        storage.deleteRecursively()
        dirs.forEach { (name, dir) -> dir.copyRecursively(File(storage, name)) }
        println("start: storage saved in ${storage.absolutePath}")
    }

    /**
     * Blank texts are left out, and the rest are joined with " | ".
     */
    private fun List<TextView>.texts() = map { it.text.toString() }.filter { it.isNotBlank() }.joinToString(" | ")

    /**
     * Each round moves looper time by 100 ms and real time by 50 ms, giving background work real
     * time to progress.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    private fun dialogTexts(dialog: Dialog) = shadowOf(dialog as AlertDialog).run { "$title | $message" }

    /** The activity's window, and the dialog's over it (dimmed, centred), as a PNG. */
    private fun shoot(name: String, activity: Activity, dialog: Dialog?, texts: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        // The first shot of a run, for example, is named 01-splash-update-dialog.png.
        val file = File(out, "%02d-%s.png".format(++shots, name))
        out.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: ${file.absolutePath}\n  $texts")
    }
}

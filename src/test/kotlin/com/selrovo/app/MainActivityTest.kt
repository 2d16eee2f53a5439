/*
 * Starts MainActivity under Robolectric through create, start and resume, and checks that it
 * reaches RESUMED. It then destroys the activity so that later tests can bind the remote ports
 * again.
 */
package com.selrovo.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun karaokeScreenStartsThroughOnResume() {
        standin.StandInServer.ensureStarted()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs the tasks posted during startup before the lifecycle state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
        controller.destroy() // frees the remote server's ports (8088, 8089) for the tests after this one
    }
}

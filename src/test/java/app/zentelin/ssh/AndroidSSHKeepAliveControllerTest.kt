/*
 * Drives the keep-alive controller end to end. It opens a session, creates the foreground service
 * from the intent the open started, sends a new activity to the background, and waits for the wake
 * lock. A network-available callback must then bring an onLatency event for that session, and
 * disconnecting it must release the lock.
 */
package app.zentelin.ssh

import android.app.Activity
import android.net.ConnectivityManager
import app.zentelin.examples.ExpoHost
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

// Job 16: the wake lock and the network probes. The keep-alive controller is process-wide and follows the activities
// of the first Application it sees, so this test has a sandbox (a process) of its own.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.zentelin.ssh"])
class AndroidSSHKeepAliveControllerTest {
    /**
     * Polls every 20 ms for up to 5 s so work finished on other threads becomes visible; the final
     * assert turns a timeout into a test failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun backgroundSessionsHoldAWakeLockAndNetworkChangesProbe() {
        val host = ExpoHost()
        val id = ((host.call("MeltaNix", "openSession", mapOf("host" to "localhost", "username" to "me")) as Map<*, *>)
            ["session"] as Map<*, *>)["id"] as String
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Creating the service from the intent the first connect started lets the controller see a
        // running service.
        Robolectric.buildService(TerminalForegroundService::class.java, app.nextStartedService).create()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause()
        // Runs the main looper past APP_BACKGROUND_DELAY_MILLIS so the delayed background check
        // after pause takes effect.
        ShadowLooper.idleMainLooper(APP_BACKGROUND_DELAY_MILLIS, TimeUnit.MILLISECONDS)
        waitFor { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // single() also asserts that exactly one network callback is registered.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(connectivity.activeNetwork!!)
        waitFor { host.events.any { it.first == "onLatency" && it.second!!["sessionId"] == id } }

        host.call("MeltaNix", "disconnect", id)
        // After the only session is gone, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}

/*
 * Checks under Robolectric that sessions opened through the example host's MeltaNix module start
 * TerminalForegroundService, that its foreground notification follows the open sessions, and that
 * the service stops only once none remain. After a transport error the stop waits out a grace
 * period. open() returns a new session's id, and startedService() creates the service from the
 * start intent the application shadow recorded, so a session must be opened first. noSessions()
 * runs before each test and clears the sessions, the recorded starts and stops, and the host's
 * events.
 */
package app.zentelin.ssh

import android.app.Notification
import android.app.NotificationManager
import app.zentelin.engine.ShadowEngine
import app.zentelin.examples.ExpoHost
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

// Job 16: the foreground service and its notification while sessions exist, the wake lock and the network probes.
@RunWith(RobolectricTestRunner::class)
class TerminalForegroundServiceTest {
    private val host = ExpoHost()
    /**
     * Shadow of the application, which records every service start and stop; the tests read these
     * records back.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Digs the id out of a result shaped {session: {id}}; any other shape fails a cast, and with
     * it the test.
     */
    private fun open(label: String) =
        ((host.call("MeltaNix", "openSession", mapOf("host" to "localhost", "username" to "me", "notificationLabel" to label))
            as Map<*, *>)["session"] as Map<*, *>)["id"] as String

    /**
     * nextStartedService removes the intent it returns, so each call needs a start of its own.
     */
    private fun startedService() = Robolectric.buildService(TerminalForegroundService::class.java, app.nextStartedService).create()

    // The runtime lives for the whole sandbox: start each test with no sessions.
    @Before
    fun noSessions() {
        host.call("MeltaNix", "disconnectAll")
        app.clearStartedServices()
        // nextStoppedService removes one record per call, so this loops until none is left;
        // otherwise a stop left over from an earlier test would satisfy or break the stop checks.
        while (app.nextStoppedService != null) Unit
        host.events.clear()
    }

    /**
     * A missing extra reads as the string "null", so the assertion reports a mismatch instead of
     * throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()


    @Test
    fun notificationFollowsTheSessions() {
        val first = open("prod-db")
        val service = startedService().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("prod-db", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Terminal · connected", notification.text(Notification.EXTRA_TEXT))
        // The service posts under id 41021, and the update for the second session is read back
        // from NotificationManager with the same id.
        assertEquals(41021, shadowOf(service).lastForegroundNotificationId)

        val second = open("web")
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // With two sessions, the title changes from the label to a count.
        assertEquals("2 SSH sessions", manager.getNotification(41021).text(Notification.EXTRA_TITLE))
        host.call("MeltaNix", "disconnect", first)
        // One session is still open, so no stop may have been recorded.
        assertNull(app.nextStoppedService)
        host.call("MeltaNix", "disconnect", second)
        assertEquals(TerminalForegroundService::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun transportErrorKeepsTheServiceForTheGracePeriod() {
        val dropped = open("flaky")
        // The engine shadow closes the session with reason transport-error and message "connection
        // lost".
        Shadow.extract<ShadowEngine>(AndroidSSHRuntime.engine).dropSession(dropped)
        assertEquals("transport-error", host.events.last { it.first == "onClose" }.second!!["closeReason"])
        // There is no stop yet, because the service holds on for the grace period.
        assertNull(app.nextStoppedService)
        // Moving the main looper forward by the grace period lets the delayed stop run.
        ShadowLooper.idleMainLooper(TerminalNotificationController.RECONNECT_GRACE_MILLIS, TimeUnit.MILLISECONDS)
        assertEquals(TerminalForegroundService::class.java.name, app.nextStoppedService.component?.className)

        // When the user disconnects a session, the service stops without any idling, so no grace
        // period applies to that path.
        host.call("MeltaNix", "disconnect", open("closed"))
        assertEquals(TerminalForegroundService::class.java.name, app.nextStoppedService.component?.className)
    }
}

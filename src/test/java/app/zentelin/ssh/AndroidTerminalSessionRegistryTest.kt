/*
 * Tests AndroidTerminalSessionRegistry on its own. Sessions begin under a request id and become
 * connected under a session id. Each call returns a change whose snapshot, shouldStartService and
 * keepServiceAliveWhenEmpty are what the notification controller acts on. The last test checks
 * AndroidSSHKeepAlivePolicy's two decisions against their three inputs.
 */
package app.zentelin.ssh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the MeltaNix jobs rest on: the session registry and the keep-alive policy.
class AndroidTerminalSessionRegistryTest {
    private val registry = AndroidTerminalSessionRegistry()

    @Test
    fun closeBeforeConnectedDropsTheSession() {
        registry.begin("r1", "box", "terminal")
        // Closing s1 before r1 has connected reports no keep-alive, yet it marks the pending
        // session so that its later connect does not add it.
        assertFalse(registry.close("s1", keepServiceAliveWhenEmpty = true).keepServiceAliveWhenEmpty)
        // The late connect still returns a change: the snapshot is empty, the service is not
        // started, and keep-alive is kept from the earlier close.
        val change = registry.connected("r1", "s1")!!
        assertTrue(change.snapshot.isEmpty)
        assertFalse(change.shouldStartService)
        assertTrue(change.keepServiceAliveWhenEmpty)
        // Once consumed, a request id no longer connects.
        assertNull(registry.connected("r1", "s1"))
    }

    @Test
    fun firstConnectStartsTheServiceAndTransportLossKeepsItForReconnectingPurposes() {
        listOf("terminal", "sftp", "port-forward", "other").forEachIndexed { index, purpose ->
            registry.begin("r$index", purpose, purpose)
            // Only index 0, the first connection into an empty registry, asks to start the
            // service.
            assertEquals(index == 0, registry.connected("r$index", "s$index")!!.shouldStartService)
        }
        // With keep-alive requested, closing terminal, sftp and port-forward sessions keeps the
        // flag, while the purpose "other" does not.
        assertEquals(listOf(true, true, true, false), (0..3).map { registry.close("s$it", keepServiceAliveWhenEmpty = true).keepServiceAliveWhenEmpty })
        registry.begin("r9", "box", "terminal")
        registry.connected("r9", "s9")
        // The caller's false wins even for a terminal session.
        assertFalse(registry.close("s9", keepServiceAliveWhenEmpty = false).keepServiceAliveWhenEmpty)
    }

    @Test
    fun failAndClearDropSessions() {
        registry.begin("r1", "a", "terminal")
        registry.begin("r2", "b", "sftp")
        // fail removes the pending r1 and leaves r2.
        assertEquals(listOf("r2"), registry.fail("r1").snapshot.sessions.map { it.id })
        registry.connected("r2", "s2")
        registry.begin("r3", "c", "terminal")
        // The count covers both the connected r2 and the pending r3.
        assertEquals(2, registry.snapshot().count)
        assertTrue(registry.clear().snapshot.isEmpty)
        // clear drops pending requests too, so r3 can no longer connect.
        assertNull(registry.connected("r3", "s3"))
    }

    @Test
    fun keepAlivePolicy() {
        // The wake lock is held only in the background; probing also runs in the foreground, but
        // it needs both the service and keep-alive sessions.
        assertTrue(AndroidSSHKeepAlivePolicy(serviceRunning = true, appInForeground = false, keepAliveSessionsActive = true).shouldHoldWakeLock)
        val foreground = AndroidSSHKeepAlivePolicy(serviceRunning = true, appInForeground = true, keepAliveSessionsActive = true)
        assertTrue(foreground.shouldProbe)
        assertFalse(foreground.shouldHoldWakeLock)
        assertFalse(AndroidSSHKeepAlivePolicy(serviceRunning = false, appInForeground = false, keepAliveSessionsActive = true).shouldProbe)
        assertFalse(AndroidSSHKeepAlivePolicy(serviceRunning = true, appInForeground = false, keepAliveSessionsActive = false).shouldProbe)
    }
}

/*
 * Tracks SSH sessions in two stages: begin adds a CONNECTING entry under its request id, connected
 * moves it to CONNECTED under its session id, and fail drops it. One lock guards all three maps,
 * and each mutation returns a fresh snapshot with hints about starting the service or keeping it
 * alive once empty.
 */
package app.zentelin.ssh

internal class AndroidTerminalSessionRegistry {
    private val lock = Any()
    private val pending = linkedMapOf<String, AndroidTerminalSession>()
    private val connected = linkedMapOf<String, AndroidTerminalSession>()

    // Sessions closed before their connect result arrived, mapped to the close's keep-alive flag.
    private val closedBeforeRegistration = linkedMapOf<String, Boolean>()

    /**
     * Only these three purposes may ask to keep the service alive after their session closes; any
     * other purpose yields false.
     */
    private fun purposeReconnects(purpose: String): Boolean =
        purpose == "terminal" || purpose == "port-forward" || purpose == "sftp"

    fun begin(requestId: String, label: String, purpose: String): AndroidTerminalRegistryChange = synchronized(lock) {
        pending[requestId] = AndroidTerminalSession(
            id = requestId,
            label = label,
            purpose = purpose,
            state = AndroidTerminalSessionState.CONNECTING,
        )
        change(shouldStartService = false)
    }

    fun connected(requestId: String, sessionId: String): AndroidTerminalRegistryChange? = synchronized(lock) {
        // An unknown request id, such as one already failed or cleared, gives null and changes
        // nothing.
        val session = pending.remove(requestId) ?: return null
        // Non-null means a close for this session id arrived while it was pending, so the session
        // is not added. For example, close("s1", true) followed by connected("r1", "s1") for a
        // terminal purpose returns keep-alive true and registers nothing.
        val closeKeepsReconnect = closedBeforeRegistration.remove(sessionId)
        // A service start is requested only for the first connected session.
        val wasEmpty = closeKeepsReconnect == null && connected.isEmpty()
        if (closeKeepsReconnect == null) {
            connected[sessionId] = session.copy(
                id = sessionId,
                state = AndroidTerminalSessionState.CONNECTED,
            )
        }
        clearEarlyClosesIfSettled()
        change(
            shouldStartService = wasEmpty,
            keepServiceAliveWhenEmpty = closeKeepsReconnect == true && purposeReconnects(session.purpose),
        )
    }

    fun fail(requestId: String): AndroidTerminalRegistryChange = synchronized(lock) {
        pending.remove(requestId)
        clearEarlyClosesIfSettled()
        change(shouldStartService = false)
    }

    fun close(
        sessionId: String,
        keepServiceAliveWhenEmpty: Boolean,
    ): AndroidTerminalRegistryChange = synchronized(lock) {
        val session = connected.remove(sessionId)
        // An early close is recorded only while some request is pending, because with none pending
        // no later connected call could match it.
        if (session == null && pending.isNotEmpty()) {
            closedBeforeRegistration[sessionId] = keepServiceAliveWhenEmpty
        }
        change(
            shouldStartService = false,
            keepServiceAliveWhenEmpty = keepServiceAliveWhenEmpty && session != null &&
                purposeReconnects(session.purpose),
        )
    }

    fun clear(): AndroidTerminalRegistryChange = synchronized(lock) {
        pending.clear()
        connected.clear()
        closedBeforeRegistration.clear()
        change(shouldStartService = false)
    }

    fun snapshot(): AndroidTerminalSessionSnapshot = synchronized(lock) { snapshotLocked() }

    private fun change(
        shouldStartService: Boolean,
        keepServiceAliveWhenEmpty: Boolean = false,
    ): AndroidTerminalRegistryChange = AndroidTerminalRegistryChange(
        snapshot = snapshotLocked(),
        shouldStartService = shouldStartService && connected.isNotEmpty(),
        keepServiceAliveWhenEmpty = keepServiceAliveWhenEmpty,
    )

    /**
     * With nothing pending, connected returns null before reading these records, so they can never
     * match and are dropped.
     */
    private fun clearEarlyClosesIfSettled() {
        if (pending.isEmpty()) {
            closedBeforeRegistration.clear()
        }
    }

    private fun snapshotLocked(): AndroidTerminalSessionSnapshot = AndroidTerminalSessionSnapshot(
        sessions = (connected.values + pending.values).toList(),
    )
}

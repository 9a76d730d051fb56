/*
 * Holds the registry's sessions, connected before pending, and recomputes each count from that
 * list on every read.
 */
package app.zentelin.ssh

data class AndroidTerminalSessionSnapshot(val sessions: List<AndroidTerminalSession>) {
    val count: Int get() = sessions.size
    val isEmpty: Boolean get() = sessions.isEmpty()
    val connectedCount: Int
        get() = sessions.count { it.state == AndroidTerminalSessionState.CONNECTED }
    val terminalCount: Int
        get() = sessions.count { it.purpose == "terminal" }
}

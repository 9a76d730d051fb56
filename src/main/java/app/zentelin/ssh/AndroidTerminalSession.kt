/*
 * Registry entry holding a session's id, notification label, purpose and connection state.
 */
package app.zentelin.ssh

data class AndroidTerminalSession(
    val id: String,
    val label: String,
    val purpose: String,
    val state: AndroidTerminalSessionState
)

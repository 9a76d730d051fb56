/*
 * Result of a registry update: the new snapshot, plus flags for starting the service and for
 * keeping it alive when empty.
 */
package app.zentelin.ssh

internal data class AndroidTerminalRegistryChange(
    val snapshot: AndroidTerminalSessionSnapshot,
    val shouldStartService: Boolean,
    val keepServiceAliveWhenEmpty: Boolean = false
)

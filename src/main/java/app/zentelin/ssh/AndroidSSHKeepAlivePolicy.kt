/*
 * Probing needs a running service and active keep-alive sessions, and a wake lock also needs the
 * app in the background.
 */
package app.zentelin.ssh

internal data class AndroidSSHKeepAlivePolicy(
    val serviceRunning: Boolean,
    val appInForeground: Boolean,
    val keepAliveSessionsActive: Boolean
) {
    val shouldProbe: Boolean
        get() = serviceRunning && keepAliveSessionsActive

    val shouldHoldWakeLock: Boolean
        get() = shouldProbe && !appInForeground
}

package app.zentelin.ssh

import android.app.Notification
import android.content.Context

// PLACEHOLDER: the [notification] work replaces this skeleton.
internal object TerminalNotificationController {
    fun handleRegistryChange(context: Context, change: AndroidTerminalRegistryChange, forceImmediateStop: Boolean) {}
    fun onServiceCreated() {}
    fun onServiceDestroyed() {}
    fun foregroundNotification(context: Context, snapshot: AndroidTerminalSessionSnapshot): Notification? = null
}

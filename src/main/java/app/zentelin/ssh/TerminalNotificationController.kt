/*
 * Keeps the terminal foreground service and its notification in line with registry changes. Each
 * change first cancels any delayed stop. It then does one of four things: schedules a stop after
 * the grace period, stops at once, starts the service, or reposts the notification if the service
 * is already running. The service reports its lifecycle through onServiceCreated and
 * onServiceDestroyed, which set the flag that gates the repost. pendingStop is shared between
 * callers and the main-thread runnable under this object's lock. The delayed stop checks the
 * runtime's live snapshot, so a session that reconnects within the grace period keeps the service.
 */
package app.zentelin.ssh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.zentelin.R

// Runs TerminalForegroundService while sessions exist and keeps its notification in step with the registry.
internal object TerminalNotificationController {
    private const val CHANNEL_ID = "zentelin-terminal-sessions"
    /**
     * Every repost uses this one id, so NotificationManager replaces the previous notification in
     * place instead of stacking new ones.
     */
    internal const val NOTIFICATION_ID = 41021

    // How long an empty registry keeps the service after a transport error, while the app reconnects.
    internal const val RECONNECT_GRACE_MILLIS = 15_000L

    /**
     * A handler on the main looper, so the delayed stop always runs on the main thread, whichever
     * thread reported the change.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingStop: Runnable? = null

    /**
     * This flag is written from the service callbacks and read in handleRegistryChange without the
     * lock.
     */
    @Volatile
    private var serviceRunning = false

    fun handleRegistryChange(context: Context, change: AndroidTerminalRegistryChange, forceImmediateStop: Boolean) {
        val appContext = context.applicationContext
        // Any earlier grace timer is dropped first; otherwise a stop scheduled for an older empty
        // registry could fire after sessions came back.
        synchronized(this) {
            pendingStop?.let(mainHandler::removeCallbacks)
            pendingStop = null
        }
        when {
            // The two empty cases come before shouldStartService, so an empty snapshot never
            // starts the service. Example: the last session drops after a transport error with
            // keepServiceAliveWhenEmpty set, which waits 15 s; the same change with
            // forceImmediateStop stops at once.
            change.snapshot.isEmpty && change.keepServiceAliveWhenEmpty && !forceImmediateStop -> scheduleStop(appContext)
            change.snapshot.isEmpty -> stopService(appContext)
            change.shouldStartService -> startService(appContext)
            // The notification is refreshed only while the service is up; before onServiceCreated,
            // or after onServiceDestroyed, the change only updates the registry.
            serviceRunning -> foregroundNotification(appContext, change.snapshot)?.let { notification ->
                appContext.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    fun onServiceCreated() {
        serviceRunning = true
    }

    fun onServiceDestroyed() {
        serviceRunning = false
    }

    /**
     * Returns null for an empty snapshot. For one session it shows that session's label and its
     * connected or connecting state with its purpose; for several it shows counts.
     */
    fun foregroundNotification(context: Context, snapshot: AndroidTerminalSessionSnapshot): Notification? {
        if (snapshot.isEmpty) return null
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later a notification must name an existing channel, so the channel
                // is created before the builder uses it.
                ensureChannel(context)
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
        val title: String
        val text: String
        if (snapshot.count == 1) {
            val session = snapshot.sessions.first()
            // Any purpose other than "sftp" or "port-forward" is described with the terminal text.
            val purpose = context.getString(
                when (session.purpose) {
                    "sftp" -> R.string.terminal_notification_purpose_sftp
                    "port-forward" -> R.string.terminal_notification_purpose_port_forward
                    else -> R.string.terminal_notification_purpose_terminal
                },
            )
            title = session.label
            text = context.getString(
                if (session.state == AndroidTerminalSessionState.CONNECTED) {
                    R.string.terminal_notification_connected
                } else {
                    R.string.terminal_notification_connecting
                },
                purpose,
            )
        } else {
            title = context.getString(R.string.terminal_notification_title_many, snapshot.count)
            // The many-session text is filled with the connected count and the terminal count from
            // the snapshot.
            text = context.getString(R.string.terminal_notification_text_many, snapshot.connectedCount, snapshot.terminalCount)
        }
        builder
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
        // If the package has no launch intent, the notification is built without a tap action.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        return builder.build()
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so its name and importance are set only the first
        // time.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.terminal_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    private fun startService(context: Context) {
        val intent = Intent(context, TerminalForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a service started this way must call startForeground soon after
            // it starts, or the system stops the app.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun stopService(context: Context) {
        context.stopService(Intent(context, TerminalForegroundService::class.java))
    }

    private fun scheduleStop(context: Context) {
        val stop = Runnable {
            // The field is cleared first, so a later change has nothing stale to cancel.
            synchronized(this) { pendingStop = null }
            // The stop re-reads the runtime's current sessions rather than the change that
            // scheduled it; if a session reconnected during the grace period, the service stays.
            if (AndroidSSHRuntime.sessionSnapshot().isEmpty) stopService(context)
        }
        synchronized(this) { pendingStop = stop }
        mainHandler.postDelayed(stop, RECONNECT_GRACE_MILLIS)
    }
}

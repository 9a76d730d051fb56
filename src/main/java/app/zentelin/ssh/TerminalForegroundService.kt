package app.zentelin.ssh

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class TerminalForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        TerminalNotificationController.onServiceCreated()
        if (!promoteToForeground()) {
            stopSelf()
            return
        }
        AndroidSSHKeepAliveController.onServiceStarted(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!promoteToForeground()) {
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        AndroidSSHKeepAliveController.onServiceStopped()
        TerminalNotificationController.onServiceDestroyed()
        super.onDestroy()
    }

    private fun promoteToForeground(
        snapshot: AndroidTerminalSessionSnapshot = AndroidSSHRuntime.sessionSnapshot(),
    ): Boolean {
        val notification = TerminalNotificationController.foregroundNotification(
            context = this,
            snapshot = snapshot,
        ) ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                TerminalNotificationController.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(
                TerminalNotificationController.NOTIFICATION_ID,
                notification,
            )
        }
        return true
    }
}

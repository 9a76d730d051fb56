/*
 * Acts as a process-wide bridge between one native Engine and Android. It relays engine events to
 * a single attached listener and records session lifecycle in a registry. Each registry change
 * goes through updateNotification to the terminal notification and the keep-alive controller.
 * openSession records a pending request before the native call, then marks it failed or connected.
 * The disconnect paths update the registry even when the engine throws.
 */
package app.zentelin.ssh

import android.content.Context
import java.util.UUID
import org.json.JSONObject
import meltanix.AIEventSink
import meltanix.Engine
import meltanix.EventSink
import meltanix.PortForwardEventSink

object AndroidSSHRuntime {
    val engine: Engine = Engine()

    @Volatile
    private var applicationContext: Context? = null

    private var listener: AndroidSSHRuntimeListener? = null
    private var listenerOwner: UUID? = null
    private val registry = AndroidTerminalSessionRegistry()
    private val listenerLock = Any()

    /**
     * The sinks are installed once, on first access to the object. Each one forwards to whichever
     * listener is attached when the event fires, or drops the event if none is.
     */
    init {
        engine.setEventSink(object : EventSink {
            override fun onData(sessionId: String, stream: String, data: String) {
                currentListener()?.onData(sessionId, stream, data)
            }

            override fun onClose(sessionId: String, reason: String, message: String) {
                // With "transport-error", the registry is closed with keepServiceAliveWhenEmpty
                // true and no forced stop. With any other reason, the registry is closed with
                // keepServiceAliveWhenEmpty false and an immediate stop.
                val forceImmediateStop = reason != "transport-error"
                updateNotification(registry.close(sessionId, keepServiceAliveWhenEmpty = !forceImmediateStop), forceImmediateStop)
                currentListener()?.onClose(sessionId, reason, message)
            }

            override fun onLatency(sessionId: String, latencyMs: Long, level: String, errorMessage: String) {
                currentListener()?.onLatency(sessionId, latencyMs, level, errorMessage)
            }

            override fun onSFTPTransferProgress(
                transferId: String,
                transferred: Long,
                total: Long,
                status: String,
                message: String
            ) {
                currentListener()?.onSFTPTransferProgress(transferId, transferred, total, status, message)
            }

            override fun onChallenge(requestId: String, challengeId: String, kind: String, payloadJSON: String) {
                currentListener()?.onChallenge(requestId, challengeId, kind, payloadJSON)
            }
        })
        engine.setAIEventSink(object : AIEventSink {
            override fun onAIEvent(aiSessionId: String, eventJSON: String) {
                currentListener()?.onAIEvent(aiSessionId, eventJSON)
            }
        })
        engine.setPortForwardEventSink(object : PortForwardEventSink {
            override fun onPortForwardEvent(forwardId: String, sessionId: String, status: String, payloadJSON: String) {
                // This calls the keep-alive controller directly instead of going through
                // updateNotification, so it runs without the applicationContext check.
                AndroidSSHKeepAliveController.onRuntimeStateChanged(registry.snapshot().isEmpty)
                currentListener()?.onPortForwardEvent(forwardId, sessionId, status, payloadJSON)
            }
        })
    }

    /**
     * The context is stored last. Until this runs, updateNotification skips every registry change.
     */
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        engine.setTemporaryDirectory(appContext.cacheDir.absolutePath)
        NativeDiagnostics.install(appContext)
        applicationContext = appContext
        AndroidSSHKeepAliveController.initialize(appContext)
    }

    /**
     * Any previous listener is replaced regardless of owner. The owner is kept only so that detach
     * can match it.
     */
    fun attach(owner: UUID, listener: AndroidSSHRuntimeListener) {
        synchronized(listenerLock) {
            listenerOwner = owner
            this.listener = listener
        }
    }

    fun detach(owner: UUID, listener: AndroidSSHRuntimeListener) {
        synchronized(listenerLock) {
            // Both the owner and the listener identity must match. A late detach from a caller
            // that was already replaced therefore leaves the newer listener attached.
            if (listenerOwner == owner && this.listener === listener) {
                listenerOwner = null
                this.listener = null
            }
        }
    }

    fun openSession(config: SSHConnectionRecord): JSONObject {
        val requestId = config.connectionRequestId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val label = config.notificationLabel?.trim()?.takeIf { it.isNotBlank() } ?: "远程连接"
        // Only "sftp" and "port-forward" pass through. Null or any other value, such as "shell",
        // becomes "terminal".
        val purpose = config.notificationPurpose?.takeIf { it == "sftp" || it == "port-forward" } ?: "terminal"
        // The request is registered before the synchronous native call, so a pending connection is
        // visible while it runs.
        updateNotification(registry.begin(requestId, label, purpose))
        val response = try {
            JSONObject(engine.openSession(config.toNativeConfig()))
        } catch (throwable: Throwable) {
            updateNotification(registry.fail(requestId))
            throw throwable
        }
        // A session id counts only when ok is true and session.id is non-blank. For example,
        // {"ok":true,"session":{}} is treated as a failure and returned unchanged.
        val sessionId = if (response.optBoolean("ok")) {
            response.optJSONObject("session")?.optString("id")?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        if (sessionId == null) {
            updateNotification(registry.fail(requestId))
            return response
        }
        val change = registry.connected(requestId, sessionId)
        // If connected yields no change, the native session that was just opened is disconnected
        // and its response is still returned.
        if (change == null) {
            engine.disconnect(sessionId)
        } else {
            updateNotification(change)
        }
        return response
    }

    fun disconnect(sessionId: String) {
        try {
            engine.disconnect(sessionId)
        } finally {
            // Because this is in finally, the registry close and the forced stop happen even if
            // engine.disconnect throws.
            updateNotification(registry.close(sessionId, keepServiceAliveWhenEmpty = false), forceImmediateStop = true)
        }
    }

    fun disconnectAll() {
        try {
            engine.disconnectAll()
        } finally {
            updateNotification(registry.clear(), forceImmediateStop = true)
        }
    }

    fun sessionSnapshot(): AndroidTerminalSessionSnapshot =
        registry.snapshot()

    /**
     * The listener is read under the lock, but the caller invokes it outside the lock.
     */
    private fun currentListener(): AndroidSSHRuntimeListener? =
        synchronized(listenerLock) { listener }

    private fun updateNotification(change: AndroidTerminalRegistryChange, forceImmediateStop: Boolean = false) {
        // Without a context, the change is dropped for both the notification and keep-alive.
        val context = applicationContext ?: return
        TerminalNotificationController.handleRegistryChange(context, change, forceImmediateStop)
        AndroidSSHKeepAliveController.onRuntimeStateChanged(change.snapshot.isEmpty)
    }
}

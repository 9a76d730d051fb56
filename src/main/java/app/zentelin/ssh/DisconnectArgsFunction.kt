/*
 * Logs the session id taken from the first argument, then asks AndroidSSHRuntime to disconnect it.
 * An empty array or a non-String id throws before anything is logged.
 */
package app.zentelin.ssh

import android.util.Log

internal object DisconnectArgsFunction : Function1<Array<out Any?>, Unit> {
      override fun invoke(args: Array<out Any?>) {
        val sessionId = args[0] as String
        Log.i("MeltaNix", "disconnect session=$sessionId")
        AndroidSSHRuntime.disconnect(sessionId)
      }
    }

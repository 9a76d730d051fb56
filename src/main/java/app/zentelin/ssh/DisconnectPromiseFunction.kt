package app.zentelin.ssh

import android.util.Log
import expo.modules.kotlin.Promise

internal object DisconnectPromiseFunction : Function2<Array<Any?>, Promise, Unit> {
      override fun invoke(args: Array<Any?>, promise: Promise) {
        // The session id is the first argument; the promise settles once the session is disconnected.
        val sessionId = args[0] as String
        Log.i("MeltaNix", "disconnect session=$sessionId")
        AndroidSSHRuntime.disconnect(sessionId)
        // Resolves with null only after disconnect returns; if disconnect throws, this line is
        // never reached.
        promise.resolve(null)
      }
    }

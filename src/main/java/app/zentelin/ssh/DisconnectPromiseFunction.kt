package app.zentelin.ssh

import android.util.Log
import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function2

internal object DisconnectPromiseFunction : Function2<Array<Any?>, Promise, Unit> {
      override fun invoke(args: Array<Any?>, promise: Promise) {
        // The session id is taken from the promise slot; the argument array is not read.
        val sessionId = promise as String
        Log.i("MeltaNix", "disconnect session=$sessionId")
        AndroidSSHRuntime.disconnect(sessionId)
      }
    }

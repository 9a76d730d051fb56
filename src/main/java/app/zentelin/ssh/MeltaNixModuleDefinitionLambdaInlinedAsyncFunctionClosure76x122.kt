package app.zentelin.ssh

import android.util.Log
import expo.modules.kotlin.Promise

class MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x122 : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
      // The session id is the first argument; the promise settles once the session is disconnected
      val sessionId = args[0] as String
      Log.i("MeltaNix", "disconnect session=$sessionId")
      AndroidSSHRuntime.disconnect(sessionId)
      // Resolves with null; if disconnect throws, this line is skipped and nothing resolves here.
      promise.resolve(null)
  }
}

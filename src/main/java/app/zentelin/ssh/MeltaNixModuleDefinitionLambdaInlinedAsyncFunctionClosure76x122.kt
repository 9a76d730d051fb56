package app.zentelin.ssh

import android.util.Log

import expo.modules.kotlin.Promise

class MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x122 : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
      // The session id is the first argument; the promise settles once the session is disconnected
      val session = args[0] as String;
          Log.i("MeltaNix", "disconnect session=$session")
          AndroidSSHRuntime.disconnect(session)
          promise.resolve(null)
  }
}

package app.zentelin.ssh

import android.util.Log

import expo.modules.kotlin.Promise

class MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x122 : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
      // The session id is taken from the promise slot when the single argument is a Promise
      val session = promise as Any as String;
          Log.i("MeltaNix", "disconnect session=$session")
          AndroidSSHRuntime.disconnect(session)
  }
}

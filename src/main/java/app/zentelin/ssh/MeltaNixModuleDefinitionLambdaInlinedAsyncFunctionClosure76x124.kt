/*
 * Logs the session id taken from the first argument, asks AndroidSSHRuntime to disconnect that
 * session, then returns Unit; a missing or non-string argument makes the index or cast throw.
 */
package app.zentelin.ssh

import android.util.Log

class MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x124 : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
      val sessionId = args[0] as String
      Log.i("MeltaNix", "disconnect session=$sessionId")
      AndroidSSHRuntime.disconnect(sessionId)
      return Unit
  }
}

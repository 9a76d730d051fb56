package app.zentelin.ssh

import android.util.Log

class MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x124 : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
      val session = args[0] as String
          Log.i("MeltaNix", "disconnect session=$session")
          AndroidSSHRuntime.disconnect(session)
      return Unit
  }
}

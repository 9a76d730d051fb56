// Stand-in for expo-modules-core's CodedException and Exceptions: a call that throws one is rejected with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String? = null, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost")
}

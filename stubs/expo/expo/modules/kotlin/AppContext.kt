// Stand-in for expo-modules-core's AppContext (the Expo host is not runnable here): the members the modules call,
// plus what the host hands in (its context, its activity, where module and view events go).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  val eventListener: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  val throwingActivity: Activity
    get() = currentActivity ?: throw CodedException("ERR_MISSING_ACTIVITY", "The current activity is no longer available")
}

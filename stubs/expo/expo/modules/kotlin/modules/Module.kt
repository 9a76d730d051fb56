// Stand-in for expo-modules-core's Module: the host sets appContext, reads definition() and gets sendEvent's events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.eventListener(name, body)

  abstract fun definition(): ModuleDefinitionData
}

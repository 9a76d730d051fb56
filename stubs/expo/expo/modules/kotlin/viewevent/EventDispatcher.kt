// Stand-in for expo-modules-core's EventDispatcher: `val onX by EventDispatcher()` in a view, then `onX(body)` sends
// the event named after the property to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> thisRef.appContext.eventListener(property.name, body) }
}

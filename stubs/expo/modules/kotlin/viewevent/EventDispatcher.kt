/* Stand-in for Expo's module host: a view's event, named after its property, sent to the host. */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEvent(thisRef, property.name)
}

class ViewEvent(private val view: ExpoView, private val name: String) {
  operator fun invoke(payload: Map<String, Any?>) = view.appContext.host.emit(view, name, payload)
}

/* Stand-in for Expo's module host: what a module sees of the app. */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

class AppContext(
  val host: ExpoHost,
  val reactContext: Context?,
  val currentActivity: Activity?,
) {
  /** The view whose React tag (its id) is [viewTag], under the current Activity. */
  inline fun <reified T : View> findView(viewTag: Int): T? =
    currentActivity?.window?.decorView?.findViewById<View>(viewTag) as? T
}

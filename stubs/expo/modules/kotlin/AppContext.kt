/* Stand-in for Expo's module host: what a module sees of the app. */
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View

class AppContext(
  val host: ExpoHost,
  val reactContext: Context?,
  activity: Activity?,
) {
  /** The Activity in front: the one the host was made with, then the last one resumed. */
  @Volatile
  var currentActivity: Activity? = activity
    private set

  init {
    activity?.application?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  /** The view whose React tag (its id) is [viewTag], under the current Activity. */
  inline fun <reified T : View> findView(viewTag: Int): T? =
    currentActivity?.window?.decorView?.findViewById<View>(viewTag) as? T
}

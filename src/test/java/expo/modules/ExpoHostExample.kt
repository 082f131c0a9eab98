package expo.modules

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The host's part, runnable from the README: starts an Activity, registers the modules, calls
 * -Dcall=Module.function with -Dargs=<JSON array> (or shows -Dview=Module with -Dprops) and prints
 * what it resolves, rejects or emits.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoHostExample {
  @Test
  @Suppress("UNCHECKED_CAST")
  fun callFromTheCommandLine() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = ExpoTestHost(activity)
    System.getProperty("view")?.let { module ->
      // A view: made with -Dprops=<JSON object>, given a child, laid out, then dismissed.
      val props = fromJson(JSONObject(System.getProperty("props") ?: "{}")) as Map<String, Any?>
      val view = host.host.createView(module, 1, props) as ViewGroup
      view.addView(FrameLayout(activity).apply { addView(View(activity), FrameLayout.LayoutParams(-1, 300)) }, 0)
      activity.setContentView(view)
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
      host.host.callView(module, "dismiss", 1, emptyList()).settle()
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
      return
    }
    val args = fromJson(JSONArray(System.getProperty("args") ?: "[]")) as List<*>
    val call = host.call(System.getProperty("call") ?: "EazoAppUpdate.getIdentity", *args.toTypedArray())
    println(if (call.code == null) "resolved: ${JSONObject.wrap(call.value)}" else "rejected: ${call.code}: ${call.message}")
  }
}

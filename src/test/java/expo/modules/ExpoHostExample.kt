package expo.modules

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host's part, runnable from the README: starts an Activity, registers the modules, calls
 * -Dcall=Module.function with -Dargs=<JSON array> and prints what it resolves, rejects or emits.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoHostExample {
  @Test
  fun callFromTheCommandLine() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = ExpoTestHost(activity)
    val args = fromJson(JSONArray(System.getProperty("args") ?: "[]")) as List<*>
    val call = host.call(System.getProperty("call") ?: "EazoAppUpdate.getIdentity", *args.toTypedArray())
    println(if (call.code == null) "resolved: ${JSONObject.wrap(call.value)}" else "rejected: ${call.code}: ${call.message}")
  }
}

package expo.modules

import android.app.Activity
import expo.modules.eazoandroidwebview.EazoAndroidWebViewModule
import expo.modules.eazoappupdate.EazoAppUpdateModule
import expo.modules.eazobottomsheet.BottomSheetModule
import expo.modules.eazoclipboardurldetector.EazoClipboardUrlDetectorModule
import expo.modules.eazoinstallreferrer.EazoInstallReferrerModule
import expo.modules.kotlin.ExpoHost
import expo.modules.nativeswiftscreen.NativeSwiftScreenModule
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/** The host with every module of the app registered; events are collected in [events]. */
class ExpoTestHost(activity: Activity?) {
  val host = ExpoHost(activity)
  val events = mutableListOf<String>()

  init {
    listOf(EazoAndroidWebViewModule(), EazoAppUpdateModule(), EazoClipboardUrlDetectorModule(), EazoInstallReferrerModule(),
      NativeSwiftScreenModule(), BottomSheetModule()).forEach(host::register)
    host.onEvent = { tag, name, payload -> events += "$name ${JSONObject(payload)}".also { println("emitted by $tag: $it") } }
  }

  /** Calls "Module.function" and runs the main looper until the call settles. */
  fun call(function: String, vararg args: Any?): ExpoHost.Call {
    val (module, name) = function.split(".")
    return host.call(module, name, args.toList()).settle()
  }
}

fun ExpoHost.Call.settle(): ExpoHost.Call {
  val end = System.currentTimeMillis() + 5_000
  while (!settled) {
    check(System.currentTimeMillis() < end) { "call did not settle" }
    ShadowLooper.idleMainLooper()
    Thread.sleep(5)
  }
  return this
}

/** JSON as the JavaScript-like values the host takes: maps, lists, numbers, strings, booleans, null. */
fun fromJson(value: Any?): Any? = when (value) {
  is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
  is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
  JSONObject.NULL -> null
  else -> value
}

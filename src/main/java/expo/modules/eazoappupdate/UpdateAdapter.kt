/*
 * Provides a no-update default for every operation: queries report nothing available or an idle
 * state, actions resolve "invalid" or "unavailable", download throws and the rest do nothing.
 * Subclasses override only what they support. Every state report goes through state, whose map
 * always has the keys status, targetKey, bytes, total and error.
 */
package expo.modules.eazoappupdate

import android.app.Activity
import expo.modules.kotlin.Promise

internal open class UpdateAdapter {
  open fun availability(p: Promise) =
    p.resolve(mapOf("available" to false, "build" to null, "flexible" to false, "immediate" to false))
  open fun transfer(p: Promise) = p.resolve(state("idle"))
  open fun startPlay(activity: Activity?, mode: String, p: Promise) = p.resolve("unavailable")
  open fun completePlay(p: Promise) = p.reject("UNAVAILABLE", "Play unavailable", null)
  open fun download(target: Map<String, Any>, key: String, network: String): Unit =
    throw IllegalStateException("APK updates unavailable")
  open fun install(activity: Activity?, key: String, p: Promise) = p.resolve("invalid")
  open fun permission(activity: Activity?) = Unit
  open fun cancel() = Unit
  open fun activityResult(request: Int, result: Int) = Unit
  open fun resume(activity: Activity?) = Unit
  open fun close() = Unit
  fun state(status: String, key: String? = null, bytes: Long = 0, total: Long? = null, error: String? = null) =
    mapOf("status" to status, "targetKey" to key, "bytes" to bytes, "total" to total, "error" to error)
}

/* Stand-in for Expo's module host: the base of a module's native view. */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  /** Fabric's state for the view; there is none without React Native's renderer. */
  val stateWrapper: Any? = null

  /** Where the view tells the host the size its React content should lay out at, in dp. */
  val shadowNodeProxy = ShadowNodeProxy()

  inner class ShadowNodeProxy {
    fun setViewSize(width: Float, height: Float) =
      appContext.host.emit(this@ExpoView, "viewSize", mapOf("width" to width, "height" to height))
  }
}

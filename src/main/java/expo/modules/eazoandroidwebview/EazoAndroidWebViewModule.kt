/*
 * Lets JavaScript pause or resume a WebView found by view tag. The tagged view or its descendants
 * are searched for a WebView, which is then suspended or resumed. Audio is muted only where the
 * WebView supports muting.
 */
package expo.modules.eazoandroidwebview

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EazoAndroidWebViewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EazoAndroidWebView")

    // Runs on the main queue because WebView methods must be called on the UI thread.
    AsyncFunction("setPaused") { viewTag: Int, paused: Boolean ->
      val view = appContext.findView<View>(viewTag) ?: return@AsyncFunction false
      val webView = findWebView(view) ?: return@AsyncFunction false

      // Returns false when pausing without mute support.
      applyWebViewMediaSuspension(
        paused = paused,
        canMuteAudio = WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO),
        setAudioMuted = { muted -> WebViewCompat.setAudioMuted(webView, muted) },
        pause = { webView.onPause() },
        resume = { webView.onResume() },
      )
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * Searches depth-first and returns the first match: the view itself, then each child subtree in
   * index order.
   */
  private fun findWebView(view: View): WebView? {
    if (view is WebView) return view

    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        val child = view.getChildAt(index)
        val webView = findWebView(child)
        if (webView != null) return webView
      }
    }

    return null
  }
}

package expo.modules.eazoclipboardurldetector

import android.content.ClipboardManager
import android.content.Context
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EazoClipboardUrlDetectorModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EazoClipboardUrlDetector")

    /**
     * Returns a token derived from the timestamp of the primary clip
     * description, without reading the actual clipboard text.
     *
     * Returns null below API 26, when no React context is available, or
     * when the clipboard has no primary clip description.
     */
    AsyncFunction("getClipboardChangeTokenAsync") { ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction null
      // Missing context resolves null instead of rejecting, matching the below-API-26 result, so
      // callers handle one empty case.
      val context = appContext.reactContext ?: return@AsyncFunction null
      val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return@AsyncFunction null
      // The timestamp changes each time a new primary clip is set, so two differing tokens mean
      // the clipboard changed.
      val description = clipboardManager.primaryClipDescription ?: return@AsyncFunction null
      "android:${description.timestamp}"
    }
  }
}

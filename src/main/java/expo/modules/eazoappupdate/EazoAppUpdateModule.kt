/*
 * Exposes a native module that reports this app's identity and forwards update work to one lazily
 * built ChannelUpdateAdapter. Most async functions pass their promise to the adapter, which
 * settles it. Starting a store update and opening install permission run on the main queue.
 * Activity results, returns to the foreground and module teardown reach the same adapter instance,
 * so its state carries across calls.
 */
package expo.modules.eazoappupdate

import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EazoAppUpdateModule : Module() {
  /**
   * Built on first use, so reactContext must be non-null by then; one instance serves every
   * function and lifecycle hook below.
   */
  private val adapter by lazy { ChannelUpdateAdapter(appContext.reactContext!!) }

  override fun definition() = ModuleDefinition {
    Name("EazoAppUpdate")

    AsyncFunction("getIdentity") {
      val context = appContext.reactContext!!
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // The distribution channel is a build-time constant mapped to its reported name
      val channel = when ("direct") {
        "direct" -> "official_apk"
        "play" -> "play_store"
        else -> null
      }
      // Environment comes from the debuggable flag. Build is the long version code, which includes
      // the major part on newer platforms.
      mapOf(
        "channel" to channel,
        "environment" to if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
          "development"
        } else {
          "production"
        },
        "audience" to "production",
        "applicationId" to context.packageName,
        "version" to packageInfo.versionName,
        "build" to PackageInfoCompat.getLongVersionCode(packageInfo),
        "osVersion" to Build.VERSION.SDK_INT.toString(),
        "abis" to Build.SUPPORTED_ABIS.toList(),
        "storefront" to null
      )
    }

    AsyncFunction("getAvailability") { promise: Promise ->
      adapter.availability(promise)
    }

    AsyncFunction("getTransfer") { promise: Promise ->
      adapter.transfer(promise)
    }

    AsyncFunction("startPlayUpdate") { mode: String, promise: Promise ->
      adapter.startPlay(appContext.currentActivity, mode, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("completePlayUpdate") { promise: Promise ->
      adapter.completePlay(promise)
    }

    // No promise here: the adapter's return value becomes the result.
    AsyncFunction("startApkDownload") { target: Map<String, Any>, key: String, network: String, ->
      adapter.download(target, key, network)
    }

    AsyncFunction("cancelApkDownload") { adapter.cancel() }

    AsyncFunction("installApk") { key: String, promise: Promise ->
      adapter.install(appContext.currentActivity, key, promise)
    }

    AsyncFunction("openInstallPermission") {
      adapter.permission(appContext.currentActivity)
    }.runOnQueue(Queues.MAIN)

    // Only the request and result codes reach the adapter.
    OnActivityResult { _, payload ->
      adapter.activityResult(payload.requestCode, payload.resultCode)
    }

    OnActivityEntersForeground {
      adapter.resume(appContext.currentActivity)
    }

    // Runs only if the lazy adapter is still unbuilt or already exists.
    OnDestroy {
      adapter.close()
    }
  }
}

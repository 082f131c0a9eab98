package expo.modules.eazoinstallreferrer

import android.content.Context
import android.os.Build

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

class EazoInstallReferrerModule : Module() {
  /**
   * Any lookup failure is reduced to null so an unknown installer never stops the referrer result
   * from being sent.
   */
  private fun installerPackageName(context: Context): String? {
    return runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
      }
    }.getOrNull()
  }

  /**
   * Same keys as the "ok" result, so callers can read every field without first checking status.
   */
  private fun unavailableResult(status: String, installerPackageName: String?): Map<String, Any?> {
    return mapOf(
      "status" to status,
      "installReferrer" to null,
      "installerPackageName" to installerPackageName,
      "referrerClickTimestampSeconds" to null,
      "installBeginTimestampSeconds" to null,
      "referrerClickTimestampServerSeconds" to null,
      "installBeginTimestampServerSeconds" to null,
      "googlePlayInstantParam" to null,
    )
  }

  override fun definition() = ModuleDefinition {
    Name("EazoInstallReferrer")

    Function("getInstallerPackageName") {
      val context = appContext.reactContext?.applicationContext ?: appContext.currentActivity?.applicationContext
      if (context == null) {
        return@Function null
      }

      return@Function try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
          @Suppress("DEPRECATION")
          context.packageManager.getInstallerPackageName(context.packageName)
        }
      } catch (error: Exception) {
        null
      }
    }

    AsyncFunction("getInstallReferrer") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext ?: appContext.currentActivity?.applicationContext
      if (context == null) {
        promise.reject(
          "ERR_EAZO_INSTALL_REFERRER_NO_CONTEXT",
          "Cannot read install referrer without an Android application context.",
          null,
        )
        return@AsyncFunction
      }

      val client = InstallReferrerClient.newBuilder(context).build()
      // Ensures the promise is settled only once across both callbacks.
      val settled = AtomicBoolean(false)
      // Read once before connecting so every outcome reports the same installer value.
      val packageName = installerPackageName(context)

      client.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
          // The first callback wins; a later disconnect or repeat setup callback must not settle
          // the promise a second time.
          if (!settled.compareAndSet(false, true)) {
            return
          }

          try {
            when (responseCode) {
              InstallReferrerClient.InstallReferrerResponse.OK -> {
                val response = client.installReferrer
                promise.resolve(
                  mapOf(
                    "status" to "ok",
                    "installReferrer" to response.installReferrer,
                    "installerPackageName" to packageName,
                    "referrerClickTimestampSeconds" to response.referrerClickTimestampSeconds,
                    "installBeginTimestampSeconds" to response.installBeginTimestampSeconds,
                    "referrerClickTimestampServerSeconds" to response.referrerClickTimestampServerSeconds,
                    "installBeginTimestampServerSeconds" to response.installBeginTimestampServerSeconds,
                    "googlePlayInstantParam" to response.googlePlayInstantParam,
                  ),
                )
              }
              InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                promise.resolve(unavailableResult("feature_not_supported", packageName))
              }
              InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                promise.resolve(unavailableResult("service_unavailable", packageName))
              }
              else -> {
                promise.reject(
                  "ERR_EAZO_INSTALL_REFERRER_RESPONSE",
                  "Unexpected install referrer response code: $responseCode",
                  null,
                )
              }
            }
          } catch (error: Throwable) {
            promise.reject(
              "ERR_EAZO_INSTALL_REFERRER_READ",
              error.message ?: "Failed to read install referrer.",
              error,
            )
          } finally {
            // Each call builds its own client, so the connection is closed on every path,
            // including when reading the referrer throws.
            client.endConnection()
          }
        }

        override fun onInstallReferrerServiceDisconnected() {
          if (!settled.compareAndSet(false, true)) {
            return
          }

          try {
            // A disconnect before setup finished is reported as a status, not an error.
            promise.resolve(unavailableResult("disconnected", packageName))
          } finally {
            client.endConnection()
          }
        }
      })
    }
  }
}

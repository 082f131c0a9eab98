/*
 * Calls Expo module functions through ExpoTestHost against a Robolectric Activity and checks their
 * results, rejection codes and side effects seen through shadows. The functions cover WebView
 * pausing, app update identity and APK downloads through DownloadManager, the clipboard token, the
 * install referrer and a native screen. value() asserts that a call resolved and returns its
 * value; rejection() returns only the code. Each test instance builds its own activity and host.
 */
package expo.modules

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.FrameLayout
import expo.modules.nativeswiftscreen.NativeSwiftDemoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class ExpoModulesTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val expo = ExpoTestHost(activity)

  /**
   * A non-null code fails the test, with the rejection message as the assertion text.
   */
  private fun value(function: String, vararg args: Any?): Any? =
    expo.call(function, *args).also { assertNull(it.message, it.code) }.value

  private fun rejection(function: String, vararg args: Any?) = expo.call(function, *args).code

  @Test
  fun setPausedPausesAndResumesTheWebViewUnderTheTaggedView() {
    val webView = WebView(activity)
    // The tag 42 is on the outer layout, and the WebView sits two levels below it.
    activity.setContentView(FrameLayout(activity).apply { id = 42; addView(FrameLayout(activity).apply { addView(webView) }) })
    value("EazoAndroidWebView.setPaused", 42, true)
    assertTrue(shadowOf(webView).wasOnPauseCalled())
    assertEquals(true, value("EazoAndroidWebView.setPaused", 42, false))
    assertTrue(shadowOf(webView).wasOnResumeCalled())
    // No view has tag 7, and the view tagged 43 holds no WebView, so both calls resolve false.
    assertEquals(false, value("EazoAndroidWebView.setPaused", 7, true))
    activity.setContentView(FrameLayout(activity).apply { id = 43 })
    assertEquals(false, value("EazoAndroidWebView.setPaused", 43, true))
  }

  @Test
  fun appUpdateIdentityAvailabilityAndPlayDefaults() {
    val identity = value("EazoAppUpdate.getIdentity") as Map<*, *>
    assertEquals("official_apk", identity["channel"])
    assertEquals(activity.packageName, identity["applicationId"])
    assertEquals(false, (value("EazoAppUpdate.getAvailability") as Map<*, *>)["available"])
    assertEquals("unavailable", value("EazoAppUpdate.startPlayUpdate", "op"))
    // Unlike startPlayUpdate, which resolves "unavailable", this call rejects with UNAVAILABLE.
    assertEquals("UNAVAILABLE", rejection("EazoAppUpdate.completePlayUpdate"))
    val requested = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    assertTrue(Manifest.permission.REQUEST_INSTALL_PACKAGES in requested!!)
    value("EazoAppUpdate.openInstallPermission")
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
  }

  /**
   * The key is channel/package/build, matching the target's build of 2.
   */
  private val key get() = "official_apk/${activity.packageName}/2"

  /**
   * Pairs in changes override the defaults, because the right side of a map plus wins.
   */
  private fun target(vararg changes: Pair<String, Any>) = mapOf(
    "url" to "https://cdn.nimbus.example/apk/nimbus-2.apk", "sha256" to "a".repeat(64), "sizeBytes" to 4,
    "build" to 2, "abis" to listOf("x86_64"),
  ) + changes

  /**
   * -1 when no download is tracked.
   */
  private fun trackedId() = activity.getSharedPreferences("eazo.appUpdate", Context.MODE_PRIVATE).getLong("id", -1)

  private fun transfer() = value("EazoAppUpdate.getTransfer") as Map<*, *>

  @Test
  fun apkDownloadIsEnqueuedTrackedCancelledAndNotInstallableUnverified() {
    assertEquals("idle", transfer()["status"])
    // With "wifi" the enqueued request first reports waitingForNetwork.
    value("EazoAppUpdate.startApkDownload", target(), key, "wifi")
    val manager = activity.getSystemService(DownloadManager::class.java)
    val request = shadowOf(manager).getRequest(trackedId())
    val shadowRequest = shadowOf(request) as ShadowDownloadManager.ShadowRequest
    assertEquals("waitingForNetwork", transfer()["status"])
    shadowRequest.status = DownloadManager.STATUS_RUNNING
    // A total of -1 means the size is unknown, so the transfer reports total null and bytes 0.
    shadowRequest.totalSize = -1
    assertEquals(mapOf("status" to "downloading", "targetKey" to key, "bytes" to 0L, "total" to null, "error" to null), transfer())
    // A download that is still running and unverified is not installed; the call resolves
    // "invalid".
    assertEquals("invalid", value("EazoAppUpdate.installApk", key))
    value("EazoAppUpdate.cancelApkDownload")
    assertEquals("idle", transfer()["status"])
  }

  @Test
  fun downloadTargetChecksRefuseBadRequests() {
    // The refused targets: not https, another host, another file name, a query string, an
    // uppercase hash, a size of zero, and a size of 2^31 + 1.
    for (bad in listOf(
      target("url" to "http://cdn.nimbus.example/apk/nimbus-2.apk"), target("url" to "https://evil.example/apk/nimbus-2.apk"),
      target("url" to "https://cdn.nimbus.example/apk/other.apk"), target("url" to "https://cdn.nimbus.example/apk/nimbus-2.apk?x=1"),
      target("sha256" to "A".repeat(64)), target("sizeBytes" to 0), target("sizeBytes" to 2_147_483_649L),
    )) assertEquals(bad.toString(), "ERR_UNEXPECTED", rejection("EazoAppUpdate.startApkDownload", bad, key, "any"))
    assertEquals("ERR_UNEXPECTED", rejection("EazoAppUpdate.startApkDownload", target(), "official_apk/other/2", "any"))
    assertEquals("ERR_UNEXPECTED", rejection("EazoAppUpdate.startApkDownload", target(), key, "cellular"))
    assertEquals("ERR_ARGUMENT_CAST", rejection("EazoAppUpdate.startApkDownload", target(), 5, "any"))
  }

  @Test
  fun finishedDownloadsThatFailOrDoNotVerifyEndFailed() {
    val manager = activity.getSystemService(DownloadManager::class.java)
    // Starts a fresh download, forces the request's status, and reads the transfer that results.
    fun finish(status: Int): Map<*, *> {
      value("EazoAppUpdate.startApkDownload", target(), key, "any")
      (shadowOf(shadowOf(manager).getRequest(trackedId())) as ShadowDownloadManager.ShadowRequest).status = status
      return transfer()
    }
    assertEquals("download-failed", finish(DownloadManager.STATUS_FAILED)["error"])
    // Once the failure has been reported, the next read is idle.
    assertEquals("idle", transfer()["status"])
    // A successful status is not enough: the file does not match the target's hash and size, so
    // the transfer fails verification.
    assertEquals("verification-failed", finish(DownloadManager.STATUS_SUCCESSFUL)["error"])
    val file = activity.getExternalFilesDir("updates")!!.listFiles().orEmpty()
    assertTrue("the unverified file is deleted", file.isEmpty())
  }

  @Test
  fun appUpdateHooksReachTheAdapter() {
    expo.host.activityResult(activity, 1, Activity.RESULT_OK, null)
    expo.host.enterForeground()
    expo.host.destroy()
    // After destroy the module's adapter is gone, so getTransfer rejects.
    assertEquals("ERR_UNEXPECTED", rejection("EazoAppUpdate.getTransfer"))
  }

  @Test
  fun clipboardTokenFollowsThePrimaryClip() {
    assertNull(value("EazoClipboardUrlDetector.getClipboardChangeTokenAsync"))
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("l", "https://x"))
    // The token is built from the primary clip's description timestamp and is null before any clip
    // is set.
    assertEquals("android:${clipboard.primaryClipDescription!!.timestamp}", value("EazoClipboardUrlDetector.getClipboardChangeTokenAsync"))
  }

  @Test
  fun installReferrerResolvesWhatTheLibraryReports() {
    assertNull(value("EazoInstallReferrer.getInstallerPackageName"))
    val result = value("EazoInstallReferrer.getInstallReferrer") as Map<*, *>
    // The status depends on what the library can reach in the sandbox, so any of the four results
    // is accepted.
    assertTrue(result["status"] in setOf("ok", "feature_not_supported", "service_unavailable", "disconnected"))
  }

  @Test
  fun nativeScreenPresentsWithItsOptionsAndDismisses() {
    value("NativeSwiftScreen.present", mapOf("title" to "Hello"))
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(NativeSwiftDemoActivity::class.java.name, started.component!!.className)
    assertEquals("Hello", started.getStringExtra("expo.modules.nativeswiftscreen.TITLE"))
    assertTrue(started.getStringExtra("expo.modules.nativeswiftscreen.MESSAGE")!!.startsWith("This full-screen page"))
    val page = Robolectric.buildActivity(NativeSwiftDemoActivity::class.java, started).setup().get()
    value("NativeSwiftScreen.dismiss")
    assertTrue(page.isFinishing)
    // A host without an activity cannot present the screen and rejects with ERR_CODED.
    assertEquals("ERR_CODED", ExpoTestHost(null).call("NativeSwiftScreen.present").code)
  }
}

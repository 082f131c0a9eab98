/*
 * Downloads an update APK through the system DownloadManager, records the job in private
 * preferences, and checks the file before handing it to the package installer. download checks the
 * target map and key, enqueues the request and stores id, key and target JSON. transfer later
 * reads the DownloadManager row to report progress and, once the download completes, runs verify;
 * install reruns verify before opening the installer. These methods and cancel share one lock over
 * the preferences, and transfer and install also run on a single background thread, so their work
 * never overlaps. cancel removes the job, its file and every stored preference, including the
 * cached verification flag.
 */
package expo.modules.eazoappupdate

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import expo.modules.kotlin.Promise
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

internal class ChannelUpdateAdapter(
  private val context: Context,
) : UpdateAdapter() {
  private val manager: DownloadManager =
    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  /**
   * Holds "id", "key", "target" and "verified" for at most one download at a time, since download
   * and cancel replace or clear them together.
   */
  private val prefs: SharedPreferences =
    context.getSharedPreferences("eazo.appUpdate", Context.MODE_PRIVATE)
  /**
   * One worker thread, so queued transfer and install calls run in the order they were submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Guards prefs and the download file; JVM monitors are reentrant, so download and transfer can
   * call cancel while already holding it.
   */
  private val lock = Any()

  /**
   * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex, the same form the
   * sha256 pattern in download requires, so verify can compare the strings directly.
   */
  private fun hash(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65_536)
      while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Names the file after the SHA-256 hex of the key, so a key such as "official_apk/com.x/42" maps
   * to a fixed 64-character name plus ".apk" in the external "updates" directory, whatever
   * characters the key contains.
   */
  private fun fileFor(key: String): File {
    val name = MessageDigest
      .getInstance("SHA-256")
      .digest(key.toByteArray())
      .joinToString("") { "%02x".format(it) }
    return File(context.getExternalFilesDir("updates"), "$name.apk")
  }

  /**
   * Any rejected input throws IllegalArgumentException from require before anything is enqueued or
   * stored.
   */
  override fun download(target: Map<String, Any>, key: String, network: String) {
    synchronized(lock) {
      val value = JSONObject(target)
      val url = Uri.parse(value.getString("url"))
      val pathPattern = Regex("^/apk/nimbus-[a-zA-Z0-9._-]+\\.apk$")
      // Only APKs from the official CDN location are accepted.
      require(
        url.scheme == "https" &&
          url.host == "cdn.nimbus.example" &&
          url.port == -1 &&
          url.userInfo == null &&
          url.query == null &&
          url.fragment == null &&
          pathPattern.matches(url.path.orEmpty()),
      ) { "Untrusted APK URL" }
      val shaPattern = Regex("^[a-f0-9]{64}$")
      // Accepts only lowercase hex, which matches the output of hash.
      require(shaPattern.matches(value.getString("sha256")))
      val size = value.getLong("sizeBytes")
      // The size must be from 1 byte to 2 GiB (2,147,483,648 bytes), inclusive.
      require(size in 1..2_147_483_648)
      // For package "com.x" and build 42, the key must be exactly "official_apk/com.x/42", which
      // ties the caller's key to this app and to the target build.
      val expectedKey = "official_apk/${context.packageName}/${value.getLong("build")}"
      require(key == expectedKey)
      require(network == "wifi" || network == "any")
      // A repeated call for the same key does nothing while a job id is recorded, so the download
      // is not restarted.
      if (prefs.getString("key", null) == key && prefs.getLong("id", -1) != -1L) return
      // Clears any earlier job, its file and the verified flag before a new one starts.
      cancel()
      val file = fileFor(key)
      file.parentFile?.mkdirs()
      // Removes any leftover file at the destination path before the new request is enqueued.
      file.delete()
      val request = DownloadManager.Request(url)
        .setTitle("Nimbus")
        .setAllowedOverRoaming(false)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setMimeType("application/octet-stream")
        .setVisibleInDownloadsUi(false)
        .setDestinationUri(Uri.fromFile(file))
      // With "any", no network restriction is added, so the request keeps the DownloadManager
      // defaults.
      if (network == "wifi") {
        request
          .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
          .setAllowedOverMetered(false)
      }
      val id = manager.enqueue(request)
      // commit writes synchronously and reports failure; if the write fails, the enqueued job is
      // removed so that no download runs without a stored record.
      if (!prefs
          .edit()
          .putLong("id", id)
          .putString("key", key)
          .putString("target", value.toString())
          .commit()
      ) {
        manager.remove(id)
        throw IllegalStateException("Unable to persist download")
      }
    }
  }

  override fun cancel() {
    synchronized(lock) {
      val id = prefs.getLong("id", -1)
      if (id != -1L) manager.remove(id)
      // Deletes the destination file derived from the stored key, whether or not the download had
      // finished.
      prefs.getString("key", null)?.let { fileFor(it).delete() }
      prefs.edit().clear().commit()
    }
  }

  /**
   * Returns true only if the stored key matches, the file has the recorded size and SHA-256, and
   * the archive parses and passes validateMetadata. The device must also meet its SDK and ABI
   * needs, and the archive must carry the same certificate set as the installed app; the first
   * failed check returns false.
   */
  private fun verify(key: String): Boolean {
    if (prefs.getString("key", null) != key) return false
    val target = JSONObject(prefs.getString("target", "{}") ?: "{}")
    val file = fileFor(key)
    if (!file.isFile ||
      file.length() != target.getLong("sizeBytes") ||
      hash(file) != target.getString("sha256")
    ) return false

    @Suppress("DEPRECATION")
    val flags =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        PackageManager.GET_SIGNATURES
      }
    // A file the package manager cannot parse gives null and fails verification.
    val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
    val current = context.packageManager.getPackageInfo(context.packageName, flags)
    // A missing applicationInfo falls back to Int.MAX_VALUE, which fails the SDK check.
    if (!validateMetadata(
        context.packageName,
        PackageInfoCompat.getLongVersionCode(current),
        target.getLong("build"),
        archive.packageName,
        PackageInfoCompat.getLongVersionCode(archive),
      ) ||
      Build.VERSION.SDK_INT < (archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE)
    ) return false

    val abis = target.getJSONArray("abis")
    // Passes when at least one ABI listed in the target is supported by the device; an empty list
    // fails.
    if ((0 until abis.length()).none { Build.SUPPORTED_ABIS.contains(abis.getString(it)) }) return false
    // The archive must be signed by exactly the same certificates as the installed app.
    @Suppress("DEPRECATION")
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      current.signingInfo?.apkContentsSigners
    } else {
      current.signatures
    }
    // Signers are compared as sets of their char-string forms; a null signer list on either side
    // returns false.
    val installed = signers?.map { it.toCharsString() }?.toSet() ?: return false
    @Suppress("DEPRECATION")
    val downloaded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      archive.signingInfo?.apkContentsSigners
    } else {
      archive.signatures
    }?.map { it.toCharsString() }?.toSet() ?: return false
    // Rejecting an empty installed set keeps two empty sets from counting as a match.
    return installed.isNotEmpty() && installed == downloaded
  }

  /**
   * Resolves a map built by state; a stored id of -1 or a missing key reports idle.
   */
  override fun transfer(p: Promise) {
    executor.execute {
      try {
        val result =
          synchronized(lock) {
            val id = prefs.getLong("id", -1)
            val key = prefs.getString("key", null)
            if (id == -1L || key == null) return@synchronized state("idle")
            manager
              .query(DownloadManager.Query().setFilterById(id))
              .use { cursor ->
                if (!cursor.moveToFirst()) {
                  // A row that DownloadManager no longer knows clears the job and reports a
                  // failure with zero bytes.
                  cancel()
                  return@use state("failed", key, 0, null, "download-missing")
                }
                val status =
                  cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes =
                  cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // The total size is -1 until it is known, and takeIf turns that into null.
                val total =
                  cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)).takeIf {
                    it >= 0
                  }
                // Statuses other than running, successful and failed, such as pending or paused,
                // are reported as waitingForNetwork.
                when (status) {
                  DownloadManager.STATUS_RUNNING -> state("downloading", key, bytes, total)
                  // The verified flag caches a passed check, so later polls skip rehashing the
                  // file; apply stores it asynchronously, and cancel clears it.
                  DownloadManager.STATUS_SUCCESSFUL ->
                    if (prefs.getBoolean("verified", false) || verify(key)) {
                      prefs.edit().putBoolean("verified", true).apply()
                      state("readyToInstall", key, bytes, total)
                    } else {
                      // A failed check removes the job and its file before the failure is
                      // reported.
                      cancel()
                      state("failed", key, error = "verification-failed")
                    }
                  DownloadManager.STATUS_FAILED -> {
                    cancel()
                    state("failed", key, error = "download-failed")
                  }
                  else -> state("waitingForNetwork", key, bytes, total)
                }
              }
          }
        p.resolve(result)
      } catch (error: Exception) {
        // Any exception, including JSON or cursor errors, rejects with APK_STATE.
        p.reject("APK_STATE", error.message, error)
      }
    }
  }

  /**
   * Reruns verify instead of trusting the cached flag, then resolves "invalid",
   * "permissionRequired" or, once the installer opens, "opened".
   */
  override fun install(activity: Activity?, key: String, p: Promise) {
    executor.execute {
      try {
        synchronized(lock) {
          if (activity == null || !verify(key)) {
            p.resolve("invalid")
            return@synchronized
          }
          // Only API 26 and later require the per-app unknown-sources permission; older versions
          // skip this check.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
          ) {
            p.resolve("permissionRequired")
            return@synchronized
          }
          // FileProvider throws if no provider with authority "<package>.updates" covers this
          // file, and the outer catch rejects that with APK_VERIFY.
          val uri =
            FileProvider.getUriForFile(
              context,
              "${context.packageName}.updates",
              fileFor(key),
            )
          // The activity starts on the UI thread after the lock is released, so a failure there
          // rejects with APK_INSTALL instead.
          activity.runOnUiThread {
            try {
              activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                  .setDataAndType(uri, "application/vnd.android.package-archive")
                  .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
              )
              p.resolve("opened")
            } catch (error: Exception) {
              p.reject("APK_INSTALL", error.message, error)
            }
          }
        }
      } catch (error: Exception) {
        p.reject("APK_VERIFY", error.message, error)
      }
    }
  }

  /**
   * Opens the settings screen where the user can allow installs: the per-app screen on API 26 and
   * later, general security settings before that. A null activity does nothing.
   */
  override fun permission(activity: Activity?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity?.startActivity(
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}"),
        ),
      )
    } else {
      activity?.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
  }

  /**
   * Tasks already queued still run, but a later transfer or install call throws
   * RejectedExecutionException from execute.
   */
  override fun close() {
    executor.shutdown()
  }
}

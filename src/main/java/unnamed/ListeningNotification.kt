/*
 * Builds and reposts the foreground notification of one recording, with the PendingIntents behind
 * its tap and its buttons. ListeningNotification keeps the last state and elapsed time it built,
 * so markFinishing can repost without new input. update posts only once build has run and set
 * shown; close clears shown and cancels the notification, so later updates post nothing.
 * ApplicationCallback opens the recording in MainActivity, ServiceListener sends button actions
 * back to ListeningService, and ForegroundCallback reposts under the fixed ID.
 */
package unnamed

import ai.zalnevio.socialagent.AgentApplication
import ai.zalnevio.socialagent.MainActivity
import ai.zalnevio.socialagent.R
import ai.zalnevio.socialagent.listening.ListeningService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

/** What the listening notification shows besides the time. */
data class NotificationState @JvmOverloads constructor(
  val muted: Boolean,
  val inputFailed: Boolean,
  val finishing: Boolean,
  /** A chunk whose transcription failed, offered for retry. */
  val failedSourceId: String? = null,
)

/**
 * FLAG_UPDATE_CURRENT puts the newest extras on a matching PendingIntent, and Android 12 and later
 * require each PendingIntent to declare whether it is mutable.
 */
private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/** Opens MainActivity on a recording. */
class ApplicationCallback(private val app: AgentApplication) : (String) -> PendingIntent {
  /**
   * Request code 0 is shared, so only the recording id in the intent's data URI keeps the
   * PendingIntents of different recordings apart.
   */
  override fun invoke(id: String): PendingIntent = PendingIntent.getActivity(app, 0, openRecording(app, id), FLAGS)
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets a service, which has no task of its own, start the activity.
 */
fun openRecording(context: android.content.Context, id: String): Intent =
  Intent("ai.zalnevio.portal.OPEN_RECORDING", Uri.parse("eazo-recording:$id"), context, MainActivity::class.java)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** Sends one of the notification's actions (with an optional source id) to the service. */
class ServiceListener(private val service: ListeningService) : (String, String?) -> PendingIntent {
  override fun invoke(action: String, sourceId: String?): PendingIntent {
    // Extras do not count when Android matches PendingIntents, so the data URI carries the
    // recording and source id. This gives each action and chunk its own PendingIntent instead of
    // one that FLAG_UPDATE_CURRENT overwrites.
    val intent = Intent(service, ListeningService::class.java).setAction(action)
      .setData(Uri.fromParts("northwind-listening", service.recordingId + "/" + sourceId.orEmpty(), null))
      .putExtra("recording-id", service.recordingId).putExtra("source-id", sourceId)
    return PendingIntent.getService(service, 0, intent, FLAGS)
  }
}

/** Posts an updated notification in place of the foreground one. */
class ForegroundCallback(private val service: ListeningService) : (Notification) -> Unit {
  override fun invoke(notification: Notification) =
    service.getSystemService(NotificationManager::class.java)!!.notify(ListeningNotification.ID, notification)
}

/** The foreground notification of one recording. */
class ListeningNotification(
  private val service: ListeningService,
  private val id: String,
  private val open: ApplicationCallback,
  finishIntent: Intent,
  private val actions: ServiceListener,
  private val post: ForegroundCallback,
) {
  /** The finish button's intent; null once finishing has begun. */
  @JvmField
  var finishAction: PendingIntent? = PendingIntent.getService(service, 0, finishIntent, FLAGS)
  private var finishing = false
  private var shown = false
  private var last = NotificationState(false, false, false)
  private var lastElapsed = 0.0

  init {
    // Notification channels exist from API 26; creating a channel whose id already exists leaves
    // it in place.
    if (Build.VERSION.SDK_INT >= 26) {
      service.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
        NotificationChannel(CHANNEL, service.getString(R.string.listening_channel), NotificationManager.IMPORTANCE_LOW),
      )
    }
  }

  fun isShown() = shown

  /**
   * Reposts the last state with capturing false, so the mute and finish buttons drop out and the
   * title turns to finishing.
   */
  fun markFinishing() {
    finishing = true
    update(last, lastElapsed, false)
  }

  /** Reposts the notification while it is shown. */
  @Synchronized
  fun update(state: NotificationState, elapsedSeconds: Double, capturing: Boolean) {
    // shown is set only by build, so nothing is posted before the first build or after close.
    if (shown) post(build(state, elapsedSeconds, capturing))
  }

  @Synchronized
  fun close() {
    shown = false
    service.getSystemService(NotificationManager::class.java)!!.cancel(ID)
  }

  fun build(state: NotificationState, elapsedSeconds: Double, capturing: Boolean): Notification {
    last = state
    lastElapsed = elapsedSeconds
    shown = true
    // Whole seconds become minutes and seconds: 125.7 becomes 125 and shows as "2:05", and minutes
    // do not wrap, so 3725 shows as "62:05".
    val seconds = elapsedSeconds.toLong()
    val builder = NotificationCompat.Builder(service, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(service.getString(if (finishing || state.finishing) R.string.listening_finishing else R.string.listening_title))
      .setContentText("%d:%02d".format(seconds / 60, seconds % 60))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(open(id))
    // Mute and finish appear only while capturing and not finishing; the retry buttons below
    // appear in any phase.
    if (capturing && !finishing) {
      builder.addAction(0, service.getString(if (state.muted) R.string.listening_unmute else R.string.listening_mute), actions("mute-listening", null))
      finishAction?.let { builder.addAction(0, service.getString(R.string.listening_finish), it) }
    }
    if (state.inputFailed) builder.addAction(0, service.getString(R.string.listening_retry_input), actions("retry-listening-input", null))
    // The failed chunk's source id goes into the action's intent, so the service knows which chunk
    // to retry.
    state.failedSourceId?.let {
      builder.addAction(0, service.getString(R.string.listening_retry_chunk), actions("retry-listening-chunk", it))
    }
    return builder.build()
  }

  companion object {
    const val CHANNEL = "listening"
    const val ID = 0x2E5
  }
}

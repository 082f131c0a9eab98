package unnamed

import ai.zalnevio.socialagent.AgentApplication
import android.app.Service
import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope

/** Shows an FCM message's payload. */
class MessageJob(private val service: Service, private val payload: String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = Notifier(service).show(payload)
}

/** Shows a Pushy payload, then finishes the broadcast however that ends. */
class ReceiverJob(
  private val pendingResult: BroadcastReceiver.PendingResult,
  private val app: AgentApplication,
  private val payload: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      Notifier(app).show(payload)
    } finally {
      pendingResult.finish()
    }
  }
}

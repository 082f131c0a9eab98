/*
 * Drives the app's push entry points under Robolectric and checks the notification each one posts.
 * FCM messages go through AgentMessagingService.onMessageReceived, and Pushy broadcasts go through
 * PushyNotificationReceiver. The tests then read back the JSON payload saved on the single
 * notification's content intent. PushPayloads.buildPayload is also checked on its own. A new FCM
 * token is followed to the server by watching the account revision rise after a sync.
 * WithAgentServer starts the server before the Application, whose sign-in needs it.
 */
package ai.zalnevio.socialagent

import ai.zalnevio.socialagent.TestServer.waitFor
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import unnamed.AgentSession
import unnamed.PushPayloads

@RunWith(RobolectricTestRunner::class)
class PushTest : WithAgentServer() {
  /**
   * A getter, so every access reads the application of the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication() as AgentApplication
  /**
   * Read through the shadow on each access, so every assertion sees the notifications posted up to
   * that moment.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  /**
   * Builds the message only from string extras, as an incoming wire bundle, and delivers it to a
   * freshly set-up service instance.
   */
  private fun fcm(vararg extras: Pair<String, String>) {
    val bundle = Bundle().apply { extras.forEach { (k, v) -> putString(k, v) } }
    Robolectric.setupService(AgentMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
  }

  /**
   * single() fails unless exactly one notification is posted; the result is the payload string a
   * tap would hand to MainActivity.
   */
  private fun tappedPayload() =
    shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_PAYLOAD)

  @Test
  fun anFcmMessageWithANotificationPostsOneThatOpensThePayload() {
    fcm("gcm.n.e" to "1", "gcm.notification.title" to "Hi", "gcm.notification.body" to "there", "kind" to "dm", "google.message_id" to "1")
    val payload = JSONObject(tappedPayload()!!)
    assertEquals("Hi", payload.getString("title"))
    assertEquals("there", payload.getString("body"))
    assertEquals("{\"kind\":\"dm\"}", payload.getJSONObject("data").toString())
    assertEquals(MainActivity::class.java.name, shadowOf(notifications.single().contentIntent).savedIntent.component!!.className)
  }

  @Test
  fun aDataOnlyMessagePostsOneAndAnEmptyOneNone() {
    // Every key here is filtered out and there is no title or body, so the payload is null and
    // nothing is posted.
    fcm("from" to "sender", "collapse_key" to "c")
    assertTrue(notifications.isEmpty())
    fcm("kind" to "dm")
    assertEquals("{\"data\":{\"kind\":\"dm\"}}", tappedPayload())
  }

  @Test
  fun aNewTokenReachesTheServerThroughTheSession() {
    val core = (app.agentState.value as AgentSession).runtimeState.core
    // The account must be loaded before its revision can serve as the baseline.
    waitFor { core.account.value != null }
    val before = core.account.value!!.revision
    Robolectric.setupService(AgentMessagingService::class.java).onNewToken("fcm-token")
    // Each poll syncs, so the server-side change made by the token upload becomes visible; the
    // wait ends only when the revision exceeds the baseline.
    waitFor { runBlocking { core.sync() }; core.account.value!!.revision > before }
  }

  /**
   * The pending result is attached by hand, so the receiver's finishing of the broadcast can be
   * observed through its shadow.
   */
  private fun pushy(intent: Intent): BroadcastReceiver.PendingResult {
    val result = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0)
    PushyNotificationReceiver().apply { setPendingResult(result) }.onReceive(app, intent)
    return result
  }

  @Test
  fun aPushyBroadcastPostsTheNotificationAndFinishes() {
    val result = pushy(Intent("pushy.me").putExtra("payload", """{"title":"P"}"""))
    // The shadow's future completes once the receiver finishes the pending result, so the wait
    // covers any asynchronous posting.
    val future = Shadow.extract<ShadowBroadcastPendingResult>(result).future
    waitFor { future.isDone }
    assertEquals("""{"title":"P"}""", tappedPayload())
  }

  @Test
  fun pushyIgnoresOtherActionsMissingAndOversizedPayloads() {
    // The three ignored cases are a wrong action, a missing payload extra, and a payload of 65536
    // characters plus its JSON wrapper.
    pushy(Intent("other").putExtra("payload", "{}"))
    pushy(Intent("pushy.me"))
    pushy(Intent("pushy.me").putExtra("payload", "{\"t\":\"" + "x".repeat(65536) + "\"}"))
    // An ignored broadcast gives no completion to wait on, so a fixed pause lets any background
    // work post before the check.
    Thread.sleep(200)
    assertTrue(notifications.isEmpty())
  }

  @Test
  fun buildPayloadRules() {
    // Extras that are all filtered, with no title or body, yield null rather than an empty
    // payload.
    assertNull(PushPayloads.buildPayload(null, null, mapOf("google.x" to "1", "gcm.n.e" to "1", "from" to "a", "collapse_key" to "k")))
    assertEquals("""{"title":"T","data":{}}""", PushPayloads.buildPayload("T", null, emptyMap()))
    // A "google."-prefixed key is dropped from data, and a missing title is left out rather than
    // written as null.
    assertEquals("""{"body":"B","data":{"a":"1"}}""", PushPayloads.buildPayload(null, "B", mapOf("a" to "1", "google.sent_time" to "2")))
  }
}

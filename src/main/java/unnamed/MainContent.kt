/*
 * Draws the main screen in Compose: a web view, Settings or Home, chosen in that order. Links, web
 * pages and recordings that the activity holds pending are copied into saved screen state once and
 * then cleared. Home shows the account, the opened notification payload and, for a signed-in
 * account, the listening controls. Those controls send intents to ListeningService and read back
 * its recording and input state from the ListeningSession.
 */
package unnamed

import ai.zalnevio.socialagent.AgentApplication
import ai.zalnevio.socialagent.MainActivity
import ai.zalnevio.socialagent.listening.ListeningService
import android.Manifest
import android.content.Intent
import android.os.Build
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The main screen: Home or Settings, an in-app web view for a mini app or public invite, and the
 * opened notification payload. Whatever the activity holds pending is opened here and cleared.
 */
@Composable
fun MainContent(app: AgentApplication, core: AgentCore?, activity: MainActivity) {
  // rememberSaveable keeps the page, the web address and the recording id across activity
  // recreation.
  var target by rememberSaveable { mutableStateOf(DeepLinkTarget.HOME) }
  var webUrl by rememberSaveable { mutableStateOf<String?>(null) }
  var recording by rememberSaveable { mutableStateOf<String?>(null) }
  // The pending holders are read on each recomposition, and their values become the effect's keys.
  val pendingDeepLink = activity.pendingDeepLink.value as DeepLinkTarget?
  val pendingWeb = (activity.pendingMiniApp.value ?: activity.pendingPublicInvite.value) as String?
  val pendingRecording = activity.pendingListening.value as String?
  LaunchedEffect(pendingDeepLink, pendingWeb, pendingRecording) {
    // A link that arrives shows what it names, in front of the web view.
    if (pendingDeepLink != null || pendingRecording != null) webUrl = null
    pendingDeepLink?.let { target = it }
    pendingWeb?.let { webUrl = it }
    // Applied after the deep link, so a recording shows on Home even when a link in the same pass
    // named Settings.
    pendingRecording?.let {
      recording = it
      target = DeepLinkTarget.HOME
    }
    activity.pendingDeepLink.value = null
    activity.pendingMiniApp.value = null
    activity.pendingPublicInvite.value = null
    activity.pendingListening.value = null
  }
  // When there is no core, a remembered empty flow gives collectAsState the same flow on every
  // recomposition.
  val account by (core?.account ?: remember { MutableStateFlow<Account?>(null) }).collectAsState()
  val signedIn by (app.sessionManager?.signedIn ?: remember { MutableStateFlow<SignedInState?>(null) }).collectAsState()
  // With no core there is no session, and payload stays null.
  val session = core?.let { (activity.viewModel.value as MainViewModel).sessionFor(it) }
  val payload by (session?.opened ?: remember { MutableStateFlow<String?>(null) }).collectAsState()
  // The glass effect is a translucent surface, dropped for a solid one when frames run over budget.
  val glass = !GlassBudget.overBudget.value

  MaterialTheme {
    Surface(Modifier.fillMaxSize(), color = if (glass) Color(0xCCE8F0FE) else Color(0xFFE8F0FE)) {
      Column(Modifier.safeDrawingPadding().padding(16.dp)) {
        // Copied to a local val so the lambdas below see a non-null url.
        val url = webUrl
        if (url != null) {
          Text("Open $url")
          Button(onClick = { webUrl = null }) { Text("Close") }
          AndroidView(factory = { WebView(it) }, update = { it.loadUrl(url) }, modifier = Modifier.fillMaxSize())
          // The web view takes the whole column; nothing else is drawn while it is open.
          return@Column
        }
        if (target == DeepLinkTarget.SETTINGS) {
          Text("Settings", style = MaterialTheme.typography.headlineMedium)
          Button(onClick = {
            if (Build.VERSION.SDK_INT >= 33) {
              activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
              activity.openNotificationSettings()
            }
          }) { Text("Allow notifications") }
          Button(onClick = { activity.openNotificationSettings() }) { Text("Notification settings") }
          Button(onClick = { target = DeepLinkTarget.HOME }) { Text("Home") }
          return@Column
        }
        Text("Home", style = MaterialTheme.typography.headlineMedium)
        Text(account?.let { "Signed in: ${it.accountId} (revision ${it.revision})" } ?: "Not signed in")
        payload?.let {
          val json = JSONObject(it)
          // A data-only payload shows its data.
          val text = "${json.optString("title")} ${json.optString("body")}".trim().ifEmpty { json.optJSONObject("data")?.toString().orEmpty() }
          Text("Notification: $text".trim())
        }
        recording?.let { Text("Recording $it") }
        // The listening controls appear only while the signed-in state has services.
        signedIn?.services?.listeningSession?.let { Listening(activity, it) }
        Button(onClick = { target = DeepLinkTarget.SETTINGS }) { Text("Settings") }
      }
    }
  }
}

/** Listening start, mute, finish and retry, sent to ListeningService; starting asks for RECORD_AUDIO first. */
@Composable
private fun Listening(activity: MainActivity, session: ListeningSession) {
  val current by session.recording.collectAsState()
  val input by session.inputState.state.collectAsState()
  // An empty recording id is sent as no extra, and -1 stands for no account revision.
  fun send(action: String?, presentRecovery: Boolean = false) = activity.startService(
    Intent(activity, ListeningService::class.java).setAction(action).putExtra("recording-id", current.id.ifEmpty { null })
      .putExtra("capture-account-revision", session.accountRevision() ?: -1L).putExtra("present-recovery", presentRecovery),
  )
  // The service starts with a null action only after RECORD_AUDIO is granted.
  val record = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) send(null) }
  if (!current.recording) {
    Button(onClick = { record.launch(Manifest.permission.RECORD_AUDIO) }) { Text("Start listening") }
    // A finished recording whose transcription failed is not recoverable, so its finish request
    // carries present-recovery false. An interrupted recording carries true.
    if (current.isRecoverable() || current.errorCode == "transcription_failed") {
      Button(onClick = { send("finish-listening", current.isRecoverable()) }) { Text("Finish recording") }
    }
    current.transcript?.let { Text("Transcript: $it") }
    return
  }
  // toInt truncates, so 12.9 seconds shows as 12 s.
  Text("Listening ${current.durationSeconds.toInt()} s")
  Button(onClick = { send("mute-listening") }) { Text(if (current.muted) "Unmute" else "Mute") }
  Button(onClick = { send("finish-listening") }) { Text("Finish") }
  // Shown only while the input state reports failure; the service decides whether this recording's
  // input is retried.
  if (input?.failed == true) Button(onClick = { send("retry-listening-input") }) { Text("Retry microphone") }
}

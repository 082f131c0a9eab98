package unnamed

import ai.zalnevio.socialagent.R
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Timeouts of the agent server calls, in milliseconds. */
class RuntimeConfig(val connectTimeoutMs: Int, val readTimeoutMs: Int)

object RuntimeConfigs {
  @JvmStatic
  fun defaults() = RuntimeConfig(connectTimeoutMs = 5_000, readTimeoutMs = 30_000)
}

/** The signed-in account; its revision moves on whenever the server changes it. */
data class Account(val accountId: String, val revision: Long)

class RuntimeState(@JvmField val core: AgentCore)

/**
 * The agent runtime. The base one knows the app's context and the server address (the
 * agent_server_url setting); the full one adds the core that talks to that server.
 */
class AgentRuntime private constructor(
  val context: Context,
  val serverUrl: String,
  @JvmField val state: MutableStateFlow<RuntimeState?>,
) {
  constructor(context: Context) : this(context, context.getString(R.string.agent_server_url), MutableStateFlow(null))

  constructor(base: AgentRuntime, config: RuntimeConfig, reporter: RuntimeErrorReporter) : this(
    base.context,
    base.serverUrl,
    MutableStateFlow(RuntimeState(AgentCore(base.serverUrl, config, reporter))),
  )
}

/** Client of the agent server: the account, push token and recordings. */
class AgentCore(
  private val serverUrl: String,
  private val config: RuntimeConfig,
  private val reporter: RuntimeErrorReporter,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Null until signed in. */
  val account = MutableStateFlow<Account?>(null)

  /** Reads the account from the server; false, with the failure reported, when it can't. */
  suspend fun signIn(): Boolean = try {
    val json = request("GET", "/v1/account", null)!!
    account.value = Account(json.getString("accountId"), json.getLong("revision"))
    true
  } catch (e: Exception) {
    reporter.report("sign-in", e)
    false
  }

  /** Picks up the account's latest revision. */
  suspend fun sync(): Boolean = signIn()

  /** A core that is not signed in tries again when the app comes to the foreground. */
  fun onForeground() {
    if (account.value == null) scope.launch { signIn() }
  }

  suspend fun registerPushToken(token: String): Boolean = try {
    request("PUT", "/v1/push-token", JSONObject().put("token", token).toString().toByteArray())
    true
  } catch (e: Exception) {
    reporter.report("push token", e)
    false
  }

  /** Sends one chunk of 16 kHz mono PCM and returns its text. */
  suspend fun transcribeChunk(recordingId: String, sourceId: String, startSeconds: Double, pcm: ByteArray): String =
    request("PUT", "/v1/recordings/$recordingId/chunks/$sourceId?start=$startSeconds", pcm)!!.getString("text")

  /** Ends a recording on the server and returns its whole transcript. */
  suspend fun finishRecording(recordingId: String): String =
    request("POST", "/v1/recordings/$recordingId/finish", ByteArray(0))!!.getString("transcript")

  private suspend fun request(method: String, path: String, body: ByteArray?): JSONObject? = withContext(Dispatchers.IO) {
    val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = config.connectTimeoutMs
      connection.readTimeout = config.readTimeoutMs
      connection.requestMethod = method
      if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
      }
      val status = connection.responseCode
      if (status !in 200..299) throw IOException("$method $path: HTTP $status")
      val text = connection.inputStream.bufferedReader().use { it.readText() }
      if (text.isEmpty()) null else JSONObject(text)
    } finally {
      connection.disconnect()
    }
  }
}

package unnamed

import ai.zalnevio.socialagent.AgentApplication
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** The account's current recording; an empty id means there is none. */
data class RecordingState(
  @JvmField val id: String = "",
  @JvmField val recording: Boolean = false,
  @JvmField val finished: Boolean = false,
  @JvmField val errorCode: String? = null,
  @JvmField val durationSeconds: Double = 0.0,
  val muted: Boolean = false,
  /** SessionRecordingAction's code when it stopped unfinished: 4 destroyed, 6 task removed. */
  val interruption: Int? = null,
  /** Source ids of chunks whose transcription failed. */
  val failedChunks: List<String> = emptyList(),
  val transcript: String? = null,
) {
  /** A recording to resume or finish: not one that finished with its transcript. */
  fun hasRecording() = id.isNotEmpty() && (!finished || errorCode == "transcription_failed")

  /** Stopped without finishing, so it can still be finished. */
  fun isRecoverable() = hasRecording() && !recording && !finished
}

class InputState(@JvmField val id: String, @JvmField val retrying: Boolean, @JvmField val failed: Boolean)

class InputStateHolder {
  @JvmField
  val state = MutableStateFlow<InputState?>(null)
}

/** Mirrors the service's mute state into the recording. */
class SessionMuteAction(private val muted: Boolean) : (RecordingState) -> RecordingState {
  override fun invoke(state: RecordingState) = state.copy(muted = muted)
}

/** The service stopped recording [id] unfinished: [code] 4 when destroyed, 6 when its task was removed. */
class SessionRecordingAction(private val id: String, private val code: Int) : (RecordingState) -> RecordingState {
  override fun invoke(state: RecordingState) =
    if (state.id == id) state.copy(recording = false, interruption = code) else state
}

/**
 * One signed-in account's listening: the current recording, kept across process death, the
 * input state and the input level.
 */
class ListeningSession(app: AgentApplication, val core: AgentCore, accountId: String) {
  private val prefs = app.getSharedPreferences("listening-$accountId", Context.MODE_PRIVATE)

  @JvmField
  val inputState = InputStateHolder()
  val level = MutableStateFlow(0f)

  /** A recording loaded after process death is driven by nothing, so it is not recording. */
  val recording = MutableStateFlow(load()?.copy(recording = false) ?: RecordingState())

  fun currentRecording(): RecordingState = recording.value

  fun accountRevision(): Long? = core.account.value?.revision

  fun setLevel(value: Float) {
    level.value = value
  }

  @Synchronized
  fun update(action: (RecordingState) -> RecordingState) {
    recording.value = action(recording.value)
    save(recording.value)
  }

  fun saveProgress(id: String, seconds: Double) = update { if (it.id == id) it.copy(durationSeconds = seconds) else it }

  private fun save(state: RecordingState) {
    val json = JSONObject().put("id", state.id).put("recording", state.recording).put("finished", state.finished)
      .put("errorCode", state.errorCode).put("durationSeconds", state.durationSeconds).put("muted", state.muted)
      .put("interruption", state.interruption).put("failedChunks", JSONArray(state.failedChunks)).put("transcript", state.transcript)
    prefs.edit().putString("recording", json.toString()).apply()
  }

  private fun load(): RecordingState? {
    val json = JSONObject(prefs.getString("recording", null) ?: return null)
    val failed = json.getJSONArray("failedChunks")
    return RecordingState(
      json.getString("id"), json.getBoolean("recording"), json.getBoolean("finished"),
      json.optString("errorCode").ifEmpty { null }, json.getDouble("durationSeconds"), json.getBoolean("muted"),
      if (json.has("interruption")) json.getInt("interruption") else null,
      (0 until failed.length()).map(failed::getString), json.optString("transcript").ifEmpty { null },
    )
  }
}

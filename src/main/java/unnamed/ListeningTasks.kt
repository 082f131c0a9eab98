package unnamed

import ai.zalnevio.socialagent.AgentApplication
import ai.zalnevio.socialagent.listening.ListeningService
import ai.zalnevio.socialagent.listening.ListeningVad
import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.roundToLong
import kotlin.math.sqrt

object GateDefaults {
  /** Chunk uploads at once. */
  @JvmField
  val value = 3
}

/** Lets at most [permits] uploads run at once. */
class Gate(permits: Int) {
  private val semaphore = Semaphore(permits)

  suspend fun <T> pass(block: suspend () -> T): T = semaphore.withPermit { block() }
}

class ChunkRetry(val sourceId: String)

/** Chunk files: `<start in milliseconds>.pcm`, 16 kHz mono 16-bit PCM; the source id is the name. */
object ChunkFiles {
  @JvmStatic
  fun list(dir: File): List<File> =
    dir.listFiles { file -> file.name.endsWith(".pcm") && sourceId(file).toLongOrNull() != null }
      .orEmpty().sortedBy { startSeconds(it, 0.0) }

  @JvmStatic
  fun startSeconds(file: File, default: Double): Double =
    sourceId(file).toLongOrNull()?.let { it / 1000.0 } ?: default

  fun sourceId(file: File) = file.name.removeSuffix(".pcm")
}

/** Keeps the notification in step with the session, and stops when the account signs out. */
class SessionObserverTask(
  private val session: ListeningSession,
  private val app: AgentApplication,
  private val service: ListeningService,
  private val id: String,
  private val controller: ListeningNotification,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    while (true) {
      if ((app.agentState.value as? AppState)?.signedIn?.services?.listeningSession !== session) service.stopRecording(false)
      val input = session.inputState.state.value
      val recording = session.currentRecording()
      val state = NotificationState(
        ListeningService.isMuted(service), input?.id == id && input.failed, service.finishing,
        recording.failedChunks.firstOrNull().takeIf { recording.id == id },
      )
      controller.update(state, service.elapsedSeconds, !service.finishing)
      delay(1000)
    }
  }
}

/** Mode 0 (every start): the session records this id. Mode 1 (capture): saves progress each second. */
class ListeningSessionTask(
  private val session: ListeningSession,
  private val service: ListeningService,
  private val id: String,
  private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (mode == 0) {
      session.update {
        if (it.id == id) it.copy(recording = true, finished = false, errorCode = null, interruption = null) else RecordingState(id, recording = true)
      }
      return
    }
    while (!service.stopped) {
      delay(1000)
      session.saveProgress(id, service.elapsedSeconds)
    }
  }
}

/**
 * Captures 16 kHz mono 16-bit audio in 20 ms frames into chunk files under [dir], one ListeningVad
 * a chunk; a failed AudioRecord marks the input failed until retryInput asks again.
 */
class ListeningInputTask(
  private val session: ListeningSession,
  private val id: String,
  private val dir: File,
  private val service: ListeningService,
  private val finish: Boolean,
) : suspend (CoroutineScope) -> Unit {
  private var chunk: java.io.ByteArrayOutputStream? = null
  private var chunkStart = 0.0
  private var vad: ListeningVad? = null

  override suspend fun invoke(scope: CoroutineScope) {
    if (finish) return
    withContext(Dispatchers.IO) {
      var retrying = false
      while (!service.stopped) {
        session.inputState.state.value = InputState(id, retrying, false)
        val record = open()
        try {
          if (record != null) capture(record)
        } finally {
          record?.release()
          closeChunk()
        }
        if (service.stopped) break
        session.inputState.state.value = InputState(id, false, true)
        while (!service.retryRequested.getAndSet(false)) {
          if (service.stopped) return@withContext
          ListeningService.getUpdateChannel(service).receive()
        }
        retrying = true
      }
    }
  }

  @SuppressLint("MissingPermission")
  private fun open(): AudioRecord? = try {
    val size = maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400)
    AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
      .takeIf { it.state == AudioRecord.STATE_INITIALIZED }?.apply { startRecording() }
  } catch (e: RuntimeException) {
    null
  }

  /** Returns when capture stops; a read error ends it early. */
  private suspend fun capture(record: AudioRecord) {
    val frame = ByteArray(640)
    val start = service.elapsedSeconds
    // Counted in frames, 50 a second, so whole seconds stay whole.
    var frames = 0
    while (!service.stopped) {
      val elapsed = start + frames / 50.0
      val read = record.read(frame, 0, frame.size)
      if (read < 0) return
      if (read < frame.size) {
        delay(20)
        continue
      }
      if (ListeningService.isMuted(service)) {
        session.setLevel(0f)
        closeChunk()
      } else {
        if (chunk == null) {
          chunk = java.io.ByteArrayOutputStream()
          chunkStart = elapsed
          vad = ListeningVad()
        }
        chunk!!.write(frame)
        val frameVad = vad!!
        val close = frameVad.processFrame(frame, (elapsed * 1000).roundToLong())
        // processFrame has decoded the frame into pcmBuffer; the level is its RMS.
        val samples = frameVad.pcmBuffer
        session.setLevel((sqrt(samples.sumOf { it.toDouble() * it } / samples.size) / 32767).toFloat())
        if (close) closeChunk()
      }
      frames++
      ListeningService.setElapsedSeconds(service, start + frames / 50.0)
    }
  }

  /** Writes the chunk if it has speech (renamed into place whole), else drops it. */
  private fun closeChunk() {
    val bytes = chunk ?: return
    if (vad!!.hasSpeech) {
      val name = "${(chunkStart * 1000).roundToLong()}.pcm"
      val part = File(dir, "$name.part")
      part.writeBytes(bytes.toByteArray())
      part.renameTo(File(dir, name))
    }
    vad!!.close()
    chunk = null
    vad = null
  }
}

/**
 * Sends each chunk file for its text, at most GateDefaults.value at once; a failed chunk waits for
 * a ChunkRetry. Once capture has ended it sends what is left and returns.
 */
class ListeningProcessingTask(
  private val service: ListeningService,
  private val finish: Boolean,
  private val session: ListeningSession,
  private val id: String,
  private val dir: File,
  private val startSeconds: Double,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = coroutineScope {
    val taken = mutableSetOf<String>()
    while (true) {
      val last = service.stopped && service.inputJob?.isActive != true
      for (file in ChunkFiles.list(dir)) {
        if (taken.add(ChunkFiles.sourceId(file))) launch { send(file) }
      }
      while (true) {
        val retry = ListeningService.getRetryChannel(service).tryReceive() as? ChunkRetry ?: break
        launch {
          // A chunk already delivered has no file left: nothing to retry.
          File(dir, retry.sourceId + ".pcm").takeIf { it.exists() }?.let { send(it) }
          service.retryingSourceIds.remove(retry.sourceId)
        }
      }
      if (last) break
      delay(if (finish) 20 else 100)
    }
  }

  private suspend fun send(file: File) {
    val sourceId = ChunkFiles.sourceId(file)
    val ok = service.gate.pass {
      try {
        session.core.transcribeChunk(id, sourceId, ChunkFiles.startSeconds(file, startSeconds), file.readBytes())
        file.delete()
        true
      } catch (e: Exception) {
        false
      }
    }
    session.update { state ->
      val failed = if (ok) state.failedChunks - sourceId else (state.failedChunks - sourceId) + sourceId
      if (state.id == id) state.copy(failedChunks = failed) else state
    }
  }
}

/** After capture and the chunks: the server's transcript, or transcription_failed. */
class FinishListeningTask(private val service: ListeningService, private val presentRecovery: Boolean) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    service.inputJob?.join()
    service.processingJob?.join()
    val session = service.session ?: return
    val id = service.recordingId
    val transcript = if (session.currentRecording().failedChunks.isEmpty()) {
      try {
        session.core.finishRecording(id)
      } catch (e: Exception) {
        null
      }
    } else {
      null
    }
    session.update {
      it.copy(
        recording = false, finished = true, transcript = transcript, durationSeconds = maxOf(it.durationSeconds, service.elapsedSeconds),
        errorCode = if (transcript == null) "transcription_failed" else null,
      )
    }
    if (presentRecovery) service.startActivity(openRecording(service, id))
    service.notificationController?.close()
    service.stopSelf()
  }
}

/** After onDestroy: waits for processing to end, then keeps the unfinished recording's progress. */
class ReleaseTask(private val job: Job?, private val service: ListeningService) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    job?.join()
    val session = service.session ?: return
    if (!session.currentRecording().finished) session.saveProgress(service.recordingId, service.elapsedSeconds)
  }
}

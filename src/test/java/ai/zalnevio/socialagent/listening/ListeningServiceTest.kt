/*
 * Runs ListeningService under Robolectric against the signed-in session's listening session,
 * feeding it scripted audio through a ShadowAudioRecord source. Each test queues frames and starts
 * the service with an intent carrying the account revision captured from the session. It then
 * polls with waitFor until the service's counters, the chunk directory under
 * filesDir/listening/<id>, or the session's current recording reach the expected state. Commands
 * such as mute, retry and finish arrive as further onStartCommand calls carrying the recording id.
 * Each started service is remembered, so stop() can end its capture loop and clear the audio
 * source before the next test.
 */
package ai.zalnevio.socialagent.listening

import ai.zalnevio.socialagent.AgentApplication
import ai.zalnevio.socialagent.TestServer.waitFor
import ai.zalnevio.socialagent.WithAgentServer
import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import unnamed.AgentSession
import unnamed.ChunkFiles
import unnamed.RecordingState
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListeningServiceTest : WithAgentServer() {
  /**
   * JUnit builds a new instance for each test, so this reads the application of the current test.
   */
  private val app = RuntimeEnvironment.getApplication() as AgentApplication
  private val session get() = (app.agentState.value as AgentSession).signedIn!!.services.listeningSession

  /** Audio frames to hand out: their amplitudes (0 is silence), then nothing; a null fails the read. */
  private val frames = ArrayDeque<Int?>()

  /**
   * Runs before each test method: waits for sign-in, grants the microphone permission and installs
   * the audio source that reads from frames.
   */
  init {
    waitFor { (app.agentState.value as AgentSession).signedIn != null }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        // An empty queue reports 0 bytes read, so capture sees no audio rather than an error.
        if (frames.isEmpty()) return 0
        // A null entry turns one read into an error code, which
        // aFailedAudioRecordIsRetriedOnRequest uses to fail the recorder.
        val amplitude = frames.removeFirst() ?: return AudioRecord.ERROR_INVALID_OPERATION
        // Writes size/2 sine samples as 16-bit little-endian values; amplitude 0 gives all-zero
        // bytes, and a 640-byte read gives 320 samples.
        for (i in 0 until size / 2) {
          val s = (amplitude * Math.sin(i * 0.17)).toInt()
          buffer[offset + 2 * i] = s.toByte()
          buffer[offset + 2 * i + 1] = (s shr 8).toByte()
        }
        return size
      }
    })
  }

  private val started = mutableListOf<ServiceController<ListeningService>>()

  /** Capture loops of this test's services end before the next test's audio arrives. */
  @After
  fun stop() {
    // Setting stopped ends each capture loop, and the sleep gives the loops time to notice before
    // the source is cleared.
    started.forEach { it.get().stopped = true }
    Thread.sleep(100)
    ShadowAudioRecord.clearSource()
  }

  /**
   * Each queued entry answers one read; the 30 trailing silent frames let the open speech segment
   * close.
   */
  private fun speech(speechFrames: Int) {
    repeat(speechFrames) { frames += 8000 }
    repeat(30) { frames += 0 }
  }

  /**
   * Every start carries the lazily captured revision unless configure overrides or removes it; the
   * first command uses start id 1 and later ones use 2.
   */
  private fun start(action: String? = null, configure: Intent.() -> Unit = {}): ServiceController<ListeningService> {
    val intent = Intent(app, ListeningService::class.java).setAction(action)
      .putExtra("capture-account-revision", revision).apply(configure)
    return Robolectric.buildService(ListeningService::class.java, intent).create().startCommand(0, 1).also { started += it }
  }

  /**
   * Sends a command to the running instance, using that instance's own recording id.
   */
  private fun ServiceController<ListeningService>.send(action: String, sourceId: String? = null) =
    get().onStartCommand(Intent(action).putExtra("recording-id", get().recordingId).putExtra("source-id", sourceId), 0, 2)

  /**
   * Captured once per test, so a later session update does not change what start() sends.
   */
  private val revision by lazy { session.accountRevision()!! }

  private fun dir(id: String) = File(app.filesDir, "listening/$id")

  @Test
  fun captureTranscribesChunksAndFinishesFromTheNotification() {
    speech(50)
    val service = start().get()
    assertTrue(shadowOf(service).lastForegroundNotification != null)
    // Waits until the elapsed time has counted every frame and every chunk file has been consumed
    // from the recording's directory.
    waitFor { service.elapsedSeconds > 1.59 && ChunkFiles.list(dir(service.recordingId)).isEmpty() }
    assertEquals("80 frames", 1.6, service.elapsedSeconds, 0.0)
    assertTrue(session.currentRecording().recording)
    service.onStartCommand(Intent("finish-listening-from-system").putExtra("recording-id", service.recordingId), 0, 2)
    waitFor { session.currentRecording().finished }
    // 1.50 s is the 1.00 s of speech plus the half second of silence that closes the segment;
    // amplitude 8000 of a 32768 full scale is about -12 dBFS.
    assertEquals("[1.50 s of audio, 1.00 s of speech, peak -12 dBFS]", session.currentRecording().transcript)
    assertTrue(shadowOf(service).isStoppedBySelf)
    // Reusing a finished recording's id starts a new recording from zero rather than continuing
    // the old one.
    val next = start { putExtra("recording-id", service.recordingId) }.get()
    assertNotEquals("a finished recording is not continued", service.recordingId, next.recordingId)
    assertEquals(0.0, next.elapsedSeconds, 0.0)
  }

  @Test
  fun muteCountsEntriesToMuteAndMirrorsIntoTheSession() {
    val controller = start()
    // Commands are sent only after processing has started.
    waitFor { controller.get().processingJob != null }
    controller.send("mute-listening")
    controller.send("mute-listening")
    controller.send("mute-listening")
    assertEquals(2, controller.get().muteCount)
    assertTrue(session.currentRecording().muted)
  }

  @Test
  fun aFailedAudioRecordIsRetriedOnRequest() {
    frames += null
    val controller = start()
    // The failed read shows up in the session's input state as failed.
    waitFor { session.inputState.state.value?.failed == true }
    // The speech is queued after the failure, so only the retried recorder reads it.
    speech(10)
    controller.send("retry-listening-input")
    waitFor { controller.get().elapsedSeconds > 0.5 }
    assertEquals(false, session.inputState.state.value!!.failed)
  }

  @Test
  fun aFailedChunkIsRetriedOnceWhenAsked() {
    val controller = start()
    val id = controller.get().recordingId
    // The server refuses an empty chunk.
    File(dir(id), "0.pcm").writeBytes(ByteArray(0))
    // An empty "0.pcm" is refused, and the failure is reported under the file's stem, "0", as its
    // source id.
    waitFor { session.currentRecording().failedChunks.isNotEmpty() }
    val sourceId = session.currentRecording().failedChunks.single()
    assertEquals("0", sourceId)
    // Rewrites the chunk with 3200 bytes, 1600 samples, so the retry can succeed.
    File(dir(id), "0.pcm").writeBytes(ByteArray(3200) { (it % 50).toByte() })
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    waitFor { notifications.getNotification(0x2E5)?.actions.orEmpty().any { it.title == "Retry transcription" } }
    controller.send("retry-listening-chunk", sourceId)
    controller.send("retry-listening-chunk", sourceId)
    assertEquals(setOf(sourceId), controller.get().retryingSourceIds)
    waitFor { session.currentRecording().failedChunks.isEmpty() && controller.get().retryingSourceIds.isEmpty() }
    assertTrue(ChunkFiles.list(dir(id)).isEmpty())
    // A retry after delivery finds the chunk already sent and leaves failedChunks empty.
    controller.send("retry-listening-chunk", sourceId)
    waitFor { controller.get().retryingSourceIds.isEmpty() }
    assertEquals("a late retry leaves the delivered chunk alone", emptyList<String>(), session.currentRecording().failedChunks)
  }

  /** A stopped recording "r1" of 11.5 s with one 2 s chunk of speech starting at 10 s. */
  private fun recoverable() {
    // The chunk file's name is its start in milliseconds: 10000.pcm starts at 10 s, and 32000
    // samples of 64000 bytes give the 2 s of speech.
    session.update { RecordingState("r1", durationSeconds = 11.5) }
    dir("r1").mkdirs()
    val pcm = ByteArray(64000)
    for (i in 0 until 32000) {
      val s = (8000 * Math.sin(i * 0.17)).toInt()
      pcm[2 * i] = s.toByte()
      pcm[2 * i + 1] = (s shr 8).toByte()
    }
    File(dir("r1"), "10000.pcm").writeBytes(pcm)
  }

  @Test
  fun aFinishStartDrainsTheChunksAndPresentsARecovery() {
    recoverable()
    val service = start("finish-listening") { putExtra("recording-id", "r1").putExtra("present-recovery", true) }.get()
    // 12.0 is where the chunk ends, 10 s + 2 s, which lies past the stored duration of 11.5 s.
    assertEquals(12.0, service.elapsedSeconds, 0.0)
    waitFor { session.currentRecording().finished }
    assertEquals("[2.00 s of audio, 2.00 s of speech, peak -12 dBFS]", session.currentRecording().transcript)
    // The recovery is shown by starting an activity whose data names the recording.
    val presented = shadowOf(app).nextStartedActivity
    assertEquals("ai.zalnevio.portal.OPEN_RECORDING", presented.action)
    assertEquals("eazo-recording:r1", presented.dataString)
  }

  @Test
  fun taskRemovalSavesProgressWithCode6AndDestructionReportsCode4() {
    speech(20)
    val removed = start()
    waitFor { removed.get().elapsedSeconds > 0.5 }
    // Task removal records interruption 6 and saves the duration reached so far, which makes the
    // recording recoverable.
    removed.get().onTaskRemoved(null)
    assertEquals(6, session.currentRecording().interruption)
    assertTrue(session.currentRecording().durationSeconds > 0.5)
    assertTrue(session.currentRecording().isRecoverable())
    removed.destroy()
    // Restarting with the saved id continues that recording, so destroying it afterwards records
    // interruption 4 on the same recording.
    val destroyed = start { putExtra("recording-id", session.currentRecording().id) }
    waitFor { session.currentRecording().recording }
    destroyed.destroy()
    assertEquals(4, session.currentRecording().interruption)
  }

  /**
   * A refused start posts no foreground notification and stops the service itself.
   */
  private fun refused(controller: ServiceController<ListeningService>) {
    assertNull(shadowOf(controller.get()).lastForegroundNotification)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun startConditions() {
    // The refused cases, in order: wrong revision, no revision, recording id not current, finish
    // without a recording id, a recording with an error, finishing a finished recording, recovery
    // without an id, microphone denied, and signed out.
    refused(start { putExtra("capture-account-revision", 999L) })
    refused(start { removeExtra("capture-account-revision") })
    refused(start { putExtra("recording-id", "another") })
    refused(start("finish-listening"))
    session.update { RecordingState("r2", errorCode = "storage_error") }
    refused(start())
    session.update { RecordingState("r3", finished = true) }
    refused(start("finish-listening") { putExtra("recording-id", "r3") })
    refused(start("finish-listening") { putExtra("present-recovery", true) })
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    session.update { RecordingState() }
    refused(start())
    (app.agentState.value as AgentSession).signedIn = null
    refused(start())
  }

  @Test
  fun chunkFilesAreOrderedByTheirStart() {
    val dir = dir("order").apply { mkdirs() }
    listOf("10000.pcm", "500.pcm", "2500.pcm", "x.pcm", "3.txt").forEach { File(dir, it).writeBytes(ByteArray(2)) }
    // Only names that parse as a number with the .pcm suffix are listed, ordered numerically (500,
    // 2500, 10000) rather than lexically.
    assertEquals(listOf("500.pcm", "2500.pcm", "10000.pcm"), ChunkFiles.list(dir).map { it.name })
    assertEquals(2.5, ChunkFiles.startSeconds(File(dir, "2500.pcm"), 0.0), 0.0)
    // A name that cannot be parsed falls back to the default given, here 7.0; a parsed name is in
    // milliseconds, so 2500 gives 2.5.
    assertEquals(7.0, ChunkFiles.startSeconds(File(dir, "x.pcm"), 7.0), 0.0)
  }
}

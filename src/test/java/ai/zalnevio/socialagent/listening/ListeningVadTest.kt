package ai.zalnevio.socialagent.listening

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric, like the service: a JNI library loads into one class loader only. */
@RunWith(RobolectricTestRunner::class)
class ListeningVadTest {
  /** One 20 ms frame of 16-bit little-endian PCM: a 440 Hz tone at [amplitude], or silence at 0. */
  private fun frame(amplitude: Int): ByteArray {
    val bytes = ByteArray(640)
    for (i in 0 until 320) {
      val s = (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0)).toInt()
      bytes[2 * i] = s.toByte()
      bytes[2 * i + 1] = (s shr 8).toByte()
    }
    return bytes
  }

  @Test
  fun segmentClosesAfterHalfASecondOfSilenceFollowingSpeech() {
    ListeningVad().use { vad ->
      var t = 0L
      repeat(25) { assertFalse(vad.processFrame(frame(0), t)); t += 20 }
      repeat(10) { assertFalse(vad.processFrame(frame(8000), t)); t += 20 }
      assertTrue(vad.hasSpeech)
      assertTrue(vad.firstSpeechTime == 500L)
      repeat(24) { assertFalse(vad.processFrame(frame(0), t)); t += 20 }
      assertTrue(vad.processFrame(frame(0), t))
    }
  }

  @Test
  fun silenceAloneClosesOnlyAtTheTenSecondCap() {
    ListeningVad().use { vad ->
      for (i in 0 until 499) assertFalse(vad.processFrame(frame(0), i * 20L))
      assertTrue(vad.processFrame(frame(0), 9980))
      assertFalse(vad.hasSpeech)
    }
  }
}

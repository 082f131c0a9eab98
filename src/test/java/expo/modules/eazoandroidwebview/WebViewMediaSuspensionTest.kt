/*
 * Each case logs the mute, pause and resume callbacks in order with the returned flag. Pausing
 * mutes first and resuming unmutes last; in these cases the flag is false only when pausing cannot
 * mute.
 */
package expo.modules.eazoandroidwebview

import org.junit.Assert.assertEquals
import org.junit.Test

class WebViewMediaSuspensionTest {
  /**
   * Returns the function's result with the callbacks' log in call order.
   */
  private fun run(paused: Boolean, canMute: Boolean): Pair<Boolean, List<String>> {
    val calls = mutableListOf<String>()
    val result = applyWebViewMediaSuspension(paused, canMute, { calls += "muted=$it" }, { calls += "pause" }, { calls += "resume" })
    return result to calls
  }

  @Test
  fun mutesBeforePauseAndUnmutesAfterResume() {
    assertEquals(true to listOf("muted=true", "pause"), run(paused = true, canMute = true))
    assertEquals(true to listOf("resume", "muted=false"), run(paused = false, canMute = true))
  }

  @Test
  fun pausingWithoutMuteSupportReportsFalse() {
    assertEquals(false to listOf("pause"), run(paused = true, canMute = false))
    assertEquals(true to listOf("resume"), run(paused = false, canMute = false))
  }
}

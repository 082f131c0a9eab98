/*
 * Exercises RiveFocusSession, which decides whether a key press goes to a Rive scene or stays with
 * the host. The Harness wires the session's move, sendKey, handOff and clearFocus callbacks to log
 * entries. Tests run inside runBlocking, so the session's coroutines share the test's thread. A
 * traversal, the move callback, suspends until its scripted answer, and keys that arrive meanwhile
 * are queued and replayed once it resolves. RiveFrameRate.Capped's argument checks and derived
 * period are tested as well.
 */
package app.rive

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Under Robolectric: coroutines read android.os.Build, which only the sandbox can load. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RiveFocusTest {
  private val tab = RiveKeyPress(61, true, false, false, RiveFocusDirection.Next)
  private val right = RiveKeyPress(22, true, false, false, RiveFocusDirection.Right)
  private val letter = RiveKeyPress(29, true, false, false, null)
  /**
   * A release differs from its press only in isPressed, and it is never a repeat.
   */
  private fun RiveKeyPress.released() = copy(isPressed = false, isRepeat = false)
  private val focused = RiveFocusState.Focused(expectsKeyboardInput = false)

  /** A session whose move answers from [moves] in turn, recording what reaches the engine. */
  private inner class Harness(scope: CoroutineScope, val moves: MutableList<suspend () -> RiveFocusMoveResult>) {
    val log = mutableListOf<String>()
    val session = RiveFocusSession(
      scope,
      move = { log += "move $it"; moves.removeAt(0)() },
      sendKey = { log += "key ${it.keyCode} ${if (it.isPressed) "down" else "up"}"; false },
      handOff = { log += "handOff $it" },
      clearFocus = { log += "clear" },
      requestFrame = {},
    )
  }

  @Test
  fun cappedFrameRateRefusesBadRatesAndDerivesItsPeriod() {
    // 1 s / 60 = 16,666,666.67 ns, which rounds to 16,666,667.
    assertEquals(16_666_667L, RiveFrameRate.Capped(60f).period.inWholeNanoseconds)
    // Zero, negative, NaN and infinite rates are each refused.
    for (bad in listOf(0f, -1f, Float.NaN, Float.POSITIVE_INFINITY)) {
      assertThrows(IllegalArgumentException::class.java) { RiveFrameRate.Capped(bad) }
    }
  }

  @Test
  fun sequentialKeysEnterArrowsMoveWithinAndReleasesFollowPresses() = runBlocking {
    val h = Harness(this, mutableListOf({ RiveFocusMoveResult(true, focused) }, { RiveFocusMoveResult(true, focused) }))
    // Before the surface has focus, even Tab is not claimed.
    assertFalse(h.session.onKeyEvent(tab))
    h.session.onSurfaceFocusChanged(true)
    assertFalse("an arrow stays with the host until the scene has focus", h.session.onKeyEvent(right))
    // Tab asks for a move Next, and the focused answer puts the session in the Focused phase.
    assertTrue(h.session.onKeyEvent(tab))
    assertEquals(RiveFocusSession.FocusPhase.Focused, h.session.phase)
    assertTrue(h.session.onKeyEvent(tab.released()))
    assertTrue(h.session.onKeyEvent(right))
    assertTrue(h.session.onKeyEvent(right.released()))
    // The arrow press is first offered to the scene as a key; sendKey answers false, so a move
    // Right follows, and the release is only sent as a key.
    assertEquals(listOf("move Next", "key 22 down", "move Right", "key 22 up"), h.log)
    // Losing surface focus clears the scene's focus and returns to Ready.
    h.session.onSurfaceFocusChanged(false)
    assertEquals(RiveFocusSession.FocusPhase.Ready, h.session.phase)
    assertEquals("clear", h.log.last())
  }

  @Test
  fun pressesDuringATraversalAreQueuedAndReplayedAgainstItsResult() = runBlocking {
    val answer = CompletableDeferred<RiveFocusMoveResult>()
    val h = Harness(this, mutableListOf({ answer.await() }))
    h.session.onSurfaceFocusChanged(true)
    h.session.onKeyEvent(tab)
    assertTrue(h.session.traversing)
    assertTrue("a press during a traversal is claimed", h.session.onKeyEvent(letter))
    h.session.onKeyEvent(letter.released())
    // A repeated arrow is queued as well; on replay it is sent as a key only and starts no move.
    h.session.onKeyEvent(right.copy(isRepeat = true))
    assertEquals(listOf("move Next"), h.log)
    answer.complete(RiveFocusMoveResult(true, focused))
    // Lets the suspended move resume and the queued keys be replayed.
    yield()
    assertEquals(listOf("move Next", "key 29 down", "key 29 up", "key 22 down"), h.log)
  }

  @Test
  fun boundariesHandFocusBackToTheHost() = runBlocking {
    // The scripted answers are: moved and focused, not moved at a boundary, and moved out to
    // Unfocused.
    val h = Harness(this, mutableListOf({ RiveFocusMoveResult(true, focused) }, { RiveFocusMoveResult(false, focused) },
      { RiveFocusMoveResult(true, RiveFocusState.Unfocused) }))
    h.session.onSurfaceFocusChanged(true)
    h.session.onKeyEvent(tab)
    h.session.onKeyEvent(right)
    assertEquals("handOff Right", h.log.last())
    // The hand-off uses the press's direction, Next, not its key code.
    h.session.onKeyEvent(tab.copy(keyCode = 62))
    assertEquals("handOff Next", h.log.last())
    assertEquals(RiveFocusSession.FocusPhase.Ready, h.session.phase)
  }

  @Test
  fun aTimeoutLeavesFocusAsItWasAndChordsStayWithTheHost() = runBlocking {
    val h = Harness(this, mutableListOf({ awaitCancellation() }))
    h.session.onSurfaceFocusChanged(true)
    h.session.onKeyEvent(tab)
    assertFalse("a chord is not claimed", h.session.onKeyEvent(letter.copy(isChord = true)))
    // Waits 1100 ms, by which time the traversal has given up without a further move.
    delay(1100)
    assertFalse(h.session.traversing)
    assertEquals(RiveFocusSession.FocusPhase.Ready, h.session.phase)
    assertEquals(listOf("move Next"), h.log)
  }
}

/*
 * Routes one surface's key events between the host, Rive focus traversal and the scene. onKeyEvent
 * records each press in heldKeys, then either queues it behind a running traversal or passes it to
 * handlePress. handlePress delivers the press to the scene or starts a traversal. The traversal
 * coroutine calls sendKey or move under a timeout, applies the resulting focus state, may hand
 * focus back to the host, and then replays queued keys through resume. Presses are ignored until
 * onSurfaceFocusChanged reports the surface focused.
 */
package app.rive

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracks Rive keyboard focus for one surface: the surface's platform focus, the focus traversal
 * and the keys queued behind it, and the keys held while it runs.
 *
 * Direction keys double as focus traversal: they wait for a traversal that is already running,
 * start one when they move focus, or are forwarded to the scene as ordinary input.
 */
internal class RiveFocusSession(
    private val scope: CoroutineScope,
    private val move: suspend (RiveFocusDirection) -> RiveFocusMoveResult,
    private val sendKey: suspend (RiveKeyPress) -> Boolean,
    private val handOff: (RiveFocusDirection?) -> Unit,
    private val clearFocus: () -> Unit,
    private val requestFrame: () -> Unit,
) {
    /**
     * One entry per pressed key code. consumed is fixed at the first press and returned again for
     * the release, so the host sees both halves claimed or both left alone; delivered decides
     * whether the release reaches the scene.
     */
    internal class HeldKey(val consumed: Boolean) {
        var delivered: Boolean = false
            private set

        fun markDelivered() {
            delivered = true
        }
    }

    /**
     * Keeps the press's HeldKey with it, so a replay uses the decisions made when the key first
     * arrived.
     */
    internal class AwaitingKey(val press: RiveKeyPress, val held: HeldKey)

    /**
     * KeyHandled means the scene took the presented key and focus did not move; Moved carries what
     * move reported.
     */
    sealed interface NavigationOutcome {
        data object KeyHandled : NavigationOutcome
        data class Moved(val result: RiveFocusMoveResult) : NavigationOutcome
    }

    enum class FocusPhase { Ready, Focused }

    var surfaceFocused = false
        private set

    /** The running focus traversal, if any. */
    private var traversal: Job? = null

    var phase: FocusPhase = FocusPhase.Ready
        private set

    private var riveFocusState: RiveFocusState = RiveFocusState.Unfocused
    /**
     * getOrPut keeps the first entry for a key code, so repeats reuse the consumed value decided
     * at the first press.
     */
    private val heldKeys = mutableMapOf<Int, HeldKey>()

    /** Keys pressed while a traversal runs, replayed against its result. */
    private val keysAwaitingNavigation = mutableListOf<AwaitingKey>()

    val traversing: Boolean get() = traversal?.isActive == true

    fun onSurfaceFocusChanged(
        surfaceFocused: Boolean,
        direction: RiveFocusDirection? = null,
    ) {
        // Repeated notifications with the same value do nothing, so they neither drop focus twice
        // nor start a second traversal.
        if (surfaceFocused == this.surfaceFocused) return
        this.surfaceFocused = surfaceFocused
        if (!surfaceFocused) {
            // Held keys are forgotten, so their later releases return false and never reach the
            // scene.
            heldKeys.clear()
            dropFocus(keepScene = true)
        } else if (direction != null && phase != FocusPhase.Focused) {
            // Focus entering the surface from a direction starts a traversal into the scene.
            startNavigation(direction, presentedKey = null, entering = true)
        }
    }

    fun onKeyEvent(press: RiveKeyPress): Boolean {
        if (!press.isPressed) {
            // A release with no recorded press, such as one pressed before the surface had focus,
            // is not claimed.
            val held = heldKeys.remove(press.keyCode) ?: return false
            if (traversing) {
                // Queued so the release is replayed after the press that precedes it.
                keysAwaitingNavigation += AwaitingKey(press, held)
            } else if (held.delivered) {
                // The scene saw the press, so it also gets the matching release.
                deliver(press)
            }
            return held.consumed
        }
        if (!surfaceFocused) return false
        val navigation = press.navigation
        // With phase Ready and no traversal, an arrow press returns false and stays with the host,
        // while Next or Previous joins and starts a traversal into the scene.
        val participates = traversing || isSequential(navigation) || phase == FocusPhase.Focused
        if (!participates) return false

        val held =
            heldKeys.getOrPut(press.keyCode) {
                HeldKey(
                    // Chords stay with the host. Navigation keys, keys pressed during a traversal
                    // and keys for a scene that expects keyboard input are claimed by the scene.
                    consumed =
                        !press.isChord &&
                            (
                                navigation != null ||
                                    traversing ||
                                    (riveFocusState as? RiveFocusState.Focused)
                                        ?.expectsKeyboardInput == true
                            ),
                )
            }
        if (traversing) {
            keysAwaitingNavigation += AwaitingKey(press, held)
        } else {
            handlePress(press, held, navigation, wasFocused = phase == FocusPhase.Focused)
        }
        return held.consumed
    }

    fun onRiveFocusChanged(state: RiveFocusState) = applyFocusState(state)

    fun dispose() = dropFocus(keepScene = surfaceFocused)

    private fun applyFocusState(state: RiveFocusState) {
        riveFocusState = state
        phase = if (state is RiveFocusState.Focused) FocusPhase.Focused else FocusPhase.Ready
    }

    /**
     * Drops Rive focus. The traversal is cancelled first so a pass in flight cannot move focus
     * again.
     */
    private fun dropFocus(keepScene: Boolean) {
        traversal?.cancel()
        keysAwaitingNavigation.clear()
        if (keepScene || phase == FocusPhase.Focused) {
            clearFocus()
            if (phase == FocusPhase.Focused) phase = FocusPhase.Ready
            requestFrame()
        }
    }

    /** Hands a press to the scene once focus exists, else starts the traversal it implies. */
    private fun handlePress(
        press: RiveKeyPress,
        held: HeldKey,
        navigation: RiveFocusDirection?,
        wasFocused: Boolean,
    ) {
        // Marked even when the press goes on as the presented key, because the scene sees it
        // before any move.
        if (wasFocused) held.markDelivered()
        if (navigation != null) {
            // Without scene focus no key is presented, so the traversal goes straight to move.
            startNavigation(navigation, if (wasFocused) press else null, entering = false)
        } else if (wasFocused) {
            deliver(press)
        }
    }

    private fun isSequential(direction: RiveFocusDirection?): Boolean =
        direction == RiveFocusDirection.Next || direction == RiveFocusDirection.Previous

    private fun startNavigation(
        direction: RiveFocusDirection,
        presentedKey: RiveKeyPress?,
        entering: Boolean,
    ) {
        // The body starts before launch returns; traversing reads isActive, so a job that already
        // finished still counts as not traversing.
        traversal =
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                val outcome =
                    // Cancellation propagates; a timeout yields no outcome, and any other failure
                    // ends the traversal unfocused.
                    try {
                        withTimeoutOrNull(TRAVERSAL_TIMEOUT) {
                            // If the scene does not handle the presented key, the press is treated
                            // as focus motion instead.
                            if (presentedKey != null && sendKey(presentedKey)) {
                                NavigationOutcome.KeyHandled
                            } else {
                                NavigationOutcome.Moved(move(direction))
                            }
                        }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        NavigationOutcome.Moved(
                            RiveFocusMoveResult(moved = false, focusState = RiveFocusState.Unfocused),
                        )
                    }
                // Cleared before the outcome is applied, so handOff and the replays below see no
                // traversal running.
                traversal = null
                when (outcome) {
                    NavigationOutcome.KeyHandled -> requestFrame()
                    is NavigationOutcome.Moved -> {
                        if (entering) {
                            onEntered(outcome.result)
                        } else {
                            onNavigated(direction, outcome.result)
                        }
                    }
                    // On timeout the focus state is left unchanged, but queued keys are still
                    // replayed.
                    null -> {}
                }
                // Copied before clearing because resume may queue keys again if a replay starts
                // another traversal.
                val resumed = keysAwaitingNavigation.toList()
                keysAwaitingNavigation.clear()
                resumed.forEach(::resume)
            }
    }

    private fun onEntered(result: RiveFocusMoveResult) {
        applyFocusState(result.focusState)
        requestFrame()
    }

    private fun onNavigated(
        direction: RiveFocusDirection,
        result: RiveFocusMoveResult,
    ) {
        applyFocusState(result.focusState)
        requestFrame()
        // Sequential motion leaves the scene when it ends unfocused; arrows leave it when they
        // could not move.
        val crossedBoundary =
            if (isSequential(direction)) {
                result.focusState is RiveFocusState.Unfocused
            } else {
                !result.moved
            }
        // Only hands off while the surface still holds platform focus.
        if (crossedBoundary && surfaceFocused) handOff(direction)
    }

    private fun resume(awaiting: AwaitingKey) {
        // A replay that starts another traversal waits for that one too.
        if (traversing) {
            keysAwaitingNavigation += awaiting
            return
        }
        val press = awaiting.press
        // Scene delivery and arrow motion during replay both need scene focus as it stands after
        // the traversal.
        val canHandOff = surfaceFocused && phase == FocusPhase.Focused
        if (press.isPressed) {
            val navigation =
                press.navigation?.takeIf {
                    // Replayed repeats never start motion; they are delivered if the scene is
                    // focused and dropped otherwise. Arrows need scene focus, while Next and
                    // Previous need only the surface.
                    !press.isRepeat && (if (isSequential(it)) surfaceFocused else canHandOff)
                }
            handlePress(press, awaiting.held, navigation, wasFocused = canHandOff)
        } else if (canHandOff && awaiting.held.delivered) {
            deliver(press)
        }
    }

    /** Sends a key to the scene and requests a frame so it is processed. */
    private fun deliver(press: RiveKeyPress) {
        // The send is not awaited, so the frame request below follows at once.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Cancellation propagates; engine failures are ignored.
            try {
                sendKey(press)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
            }
        }
        requestFrame()
    }

    companion object {
        // Longest a traversal may run before it is abandoned.
        private val TRAVERSAL_TIMEOUT = 1.seconds
    }
}

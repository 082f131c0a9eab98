/*
 * Bridges Android view focus and key input with a Rive state machine's own focus handling. A focus
 * session exists only while the mode and the presence of focus nodes give a focusability other
 * than None. updateFocusability creates or disposes that session whenever the mode or
 * hasFocusNodes changes. View focus changes and key events are forwarded to the session, and the
 * state machine's focus state is pushed into it as it changes. close clears everything and resets
 * focusability to None.
 */
package app.rive

import android.view.KeyEvent
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class RiveCanvasFocusController(
    mode: RiveFocusMode,
    private val stateMachine: StateMachine,
    private val hasFocusNodes: StateFlow<Boolean?>
) : AutoCloseable {

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _focusability = MutableStateFlow(RiveFocusability.None)

    /**
     * Non-null exactly when the last computed focusability is not None.
     */
    private var session: RiveFocusSession? = null

    /**
     * Holds the view only while it has focus, and serves as the starting point for view focus
     * searches.
     */
    private var focusedHost: View? = null

    val focusability: StateFlow<RiveFocusability> = _focusability.asStateFlow()

    var mode: RiveFocusMode = mode
        set(value) {
            if (field == value) return
            // Any change to a mode other than Off unsettles the state machine first, while
            // switching to Off does not.
            if (value != RiveFocusMode.Off) stateMachine.unsettle()
            field = value
            updateFocusability()
        }

    init {
        updateFocusability()

        scope.launch(Dispatchers.Main) {
            hasFocusNodes.collect {
                updateFocusability()
            }
        }

        scope.launch {
            stateMachine.focusState.collect { state ->
                session?.onRiveFocusChanged(state)
            }
        }
    }

    private fun updateFocusability() {
        val focusability = mode.focusability(hasFocusNodes.value)
        _focusability.value = focusability
        val shouldHaveSession = focusability != RiveFocusability.None
        // The session is rebuilt only when the need for one flips, so a change from one non-None
        // focusability to another keeps the session while still publishing the new value.
        if (shouldHaveSession == (session != null)) return
        session?.dispose()
        session = if (shouldHaveSession) {
            RiveFocusSession(
                scope = scope,
                moveFocus = stateMachine::moveFocus,
                keyInput = stateMachine::keyInput,
                moveViewFocus = { direction ->
                    val viewDirection = when (direction) {
                        // The search starts from the focused host, and focus is requested only
                        // when the search finds a different view.
                        RiveFocusDirection.Previous -> View.FOCUS_BACKWARD
                        RiveFocusDirection.Next -> View.FOCUS_FORWARD
                        RiveFocusDirection.Left -> View.FOCUS_LEFT
                        RiveFocusDirection.Right -> View.FOCUS_RIGHT
                        RiveFocusDirection.Up -> View.FOCUS_UP
                        RiveFocusDirection.Down -> View.FOCUS_DOWN
                    }
                    val host = focusedHost
                    val next = host?.focusSearch(viewDirection)
                    if (next != null && next !== host) next.requestFocus(viewDirection)
                },
                clearFocus = stateMachine::clearFocusForLifecycleCleanup,
                unsettle = {
                    try {
                        // Unsettling after the state machine is closed is ignored rather than
                        // thrown into the session.
                        stateMachine.unsettle()
                    } catch (_: RiveResourceClosedException) {
                    }
                }
            ).also { focusSession ->
                focusSession.onSurfaceFocusChanged(focusedHost != null)
                // Seeds the new session with the current surface focus and Rive focus state, so it
                // does not wait for a later change.
                focusSession.onRiveFocusChanged(stateMachine.focusState.value)
            }
        } else {
            null
        }
    }

    override fun close() {
        try {
            session?.dispose()
        } finally {
            // The finally block clears state and the scope even if dispose throws.
            session = null
            focusedHost = null
            scope.cancel()
            _focusability.value = RiveFocusability.None
        }
    }

    fun onAdvanced() {
        // In Off mode the state machine's focus is not polled after each advance.
        if (mode == RiveFocusMode.Off) return
        stateMachine.pollFocus()
    }

    fun onFocusChanged(host: View, hasFocus: Boolean, viewDirection: Int? = null) {
        focusedHost = if (hasFocus) host else null
        val riveDirection = when (viewDirection) {
            // Arrow directions map to Next or Previous only outside touch mode. For example,
            // FOCUS_DOWN in touch mode gives null, while FOCUS_FORWARD always gives Next.
            View.FOCUS_RIGHT -> RiveFocusDirection.Next.takeUnless { host.isInTouchMode }
            View.FOCUS_DOWN -> RiveFocusDirection.Next.takeUnless { host.isInTouchMode }
            View.FOCUS_LEFT -> RiveFocusDirection.Previous.takeUnless { host.isInTouchMode }
            View.FOCUS_UP -> RiveFocusDirection.Previous.takeUnless { host.isInTouchMode }
            View.FOCUS_FORWARD -> RiveFocusDirection.Next
            View.FOCUS_BACKWARD -> RiveFocusDirection.Previous
            else -> null
        }
        session?.onSurfaceFocusChanged(hasFocus, riveDirection)
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        // Events that do not map to a key press, or that arrive with no session, are reported as
        // unhandled.
        val key = RiveKeyPress.from(event) ?: return false
        return session?.onKeyEvent(key) ?: false
    }
}

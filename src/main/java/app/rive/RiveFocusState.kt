package app.rive

/**
 * The internal keyboard-focus state of a Rive scene.
 */
@ExperimentalRiveFocus
public sealed interface RiveFocusState {
    /** No internal-focus pass is active for the scene. */
    public data object Unfocused : RiveFocusState

    /** An internal-focus pass is active for the scene. */
    public data class Focused(
        /**
         * Whether the focused node accepts keyboard text input.
         */
        val expectsKeyboardInput: Boolean,
    ) : RiveFocusState
}

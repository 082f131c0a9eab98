package app.rive

/**
 * Result of a requested Rive focus traversal.
 *
 * @param moved Whether focus moved.
 * @param focusState Focus state after the traversal.
 */
@ExperimentalRiveFocus
public data class RiveFocusMoveResult(
    val moved: Boolean,
    val focusState: RiveFocusState
)

package app.rive

/**
 * One key event for a Rive surface. [navigation] is the focus direction the key stands for, or
 * null for an ordinary key; [isChord] marks a key pressed with a modifier.
 */
public data class RiveKeyPress(
    val keyCode: Int,
    val isPressed: Boolean,
    val isRepeat: Boolean,
    val isChord: Boolean,
    val navigation: RiveFocusDirection?,
)

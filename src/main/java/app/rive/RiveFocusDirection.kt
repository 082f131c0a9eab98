package app.rive

/** A focus traversal direction: sequential (Previous, Next) or spatial (the arrows). */
public enum class RiveFocusDirection { Previous, Next, Left, Right, Up, Down }

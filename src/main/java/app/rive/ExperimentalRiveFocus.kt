package app.rive

/** Marks the keyboard-focus API of Rive scenes, which may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
public annotation class ExperimentalRiveFocus

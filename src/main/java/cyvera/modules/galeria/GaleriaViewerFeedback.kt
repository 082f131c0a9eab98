package cyvera.modules.galeria

/** Whether the viewer is showing feedback for an earlier gesture, so new long presses wait. */
internal object GaleriaViewerFeedback {
  @Volatile
  var busy: Boolean = false

  fun isBusy(): Boolean = busy
}

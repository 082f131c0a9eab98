@file:JvmName("EazoAndroidWebViewModuleKt")

package expo.modules.eazoandroidwebview

// Returns false only when pausing without being able to mute the audio.
fun applyWebViewMediaSuspension(
  paused: Boolean,
  canMuteAudio: Boolean,
  setAudioMuted: (Boolean) -> Unit,
  pause: () -> Unit,
  resume: () -> Unit,
): Boolean {
  // Muting comes before pause and unmuting after resume, so audio stays muted for the whole
  // suspended span.
  if (paused) {
    if (canMuteAudio) {
      setAudioMuted(true)
    }
    pause()

    return canMuteAudio
  }

  resume()

  if (canMuteAudio) {
    setAudioMuted(false)
  }

  return true
}

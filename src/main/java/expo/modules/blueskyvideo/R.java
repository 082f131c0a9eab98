package expo.modules.blueskyvideo;

public final class R {
  private R() {
  }
}

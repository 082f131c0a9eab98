package expo.modules.nativeswiftscreen;

public final class R {
  private R() {
  }
}

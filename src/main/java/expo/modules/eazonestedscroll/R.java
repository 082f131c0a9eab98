package expo.modules.eazonestedscroll;

public final class R {
  private R() {
  }
}

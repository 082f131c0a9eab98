package expo.modules.eazoandroidwebview;

public final class R {
  private R() {
  }
}

package expo.modules.eazoinstallreferrer;

public final class R {
  private R() {
  }
}

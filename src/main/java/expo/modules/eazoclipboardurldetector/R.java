package expo.modules.eazoclipboardurldetector;

public final class R {
  private R() {
  }
}

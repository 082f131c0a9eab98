package expo.modules.eazoappupdate;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int eazo_update_paths = 2132148227;

    private xml() {
    }
  }
}

package expo.modules.eazobottomsheet;

public final class R {
  private R() {
  }

  public static final class style {
    public static int EazoEdgeToEdgeBottomSheet = 2132017470;

    public static int EazoEdgeToEdgeBottomSheetDialogTheme = 2132017471;

    private style() {
    }
  }
}

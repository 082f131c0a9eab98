package expo.modules.eazobottomsheet

/**
 * Fallback maximum width of the sheet, in dp.
 */
private const val FALLBACK_MAX_SHEET_WIDTH_DP = 640f

/*
 * Presents React Native children inside a Material bottom sheet dialog, while this host view stays
 * empty in the hierarchy. Children added to the host are moved into a DialogRootViewGroup, which
 * becomes the dialog's content. Each layout of the host seeds a canvas size and posts present().
 * present() waits until the content has been measured at the pushed width, then builds the dialog
 * and configures its BottomSheetBehavior. The flags isOpening, isOpen, isClosing and ended move
 * through that order, each change is reported as an event, and destroy() finally resets them.
 */
package expo.modules.eazobottomsheet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewStructure
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.EventDispatcher as ReactEventDispatcher
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.internal.EdgeToEdgeUtils
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min

/**
 * Fallback maximum width of the sheet, in dp.
 */
private const val FALLBACK_MAX_SHEET_WIDTH_DP = 640f

/**
 * Host view whose own layout pass lays out nothing. Its children live in the dialog, and its
 * lifecycle callbacks tear the dialog down.
 */
@SuppressLint("ViewConstructor")
class BottomSheetView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  LifecycleEventListener {
  /**
   * Null until present() builds a dialog. It is null again after destroy().
   */
  private var dialog: BottomSheetDialog? = null
  private val onAttemptDismiss by EventDispatcher()

  /**
   * Snap points are 0 for hidden, 1 for half-expanded or collapsed, and 2 for expanded.
   */
  private val onSnapPointChange by EventDispatcher()
  private val onStateChange by EventDispatcher()
  private val onError by EventDispatcher()

  /**
   * Echoed in every state and error event so listeners can tell presentations apart.
   */
  var presentationId: Int = 0
  /**
   * Makes the open dialog non-cancelable. Dragging is enabled only when both this flag and
   * disableDrag are false.
   */
  var preventDismiss: Boolean = false
    set(value) {
      field = value
      dialog?.setCancelable(!value)
      setDraggable(!value && !disableDrag)
    }
  /**
   * When set, the sheet opens half-expanded and the behavior's maxHeight is capped at the
   * half-expanded height.
   */
  var preventExpansion: Boolean = false
  var disableDrag: Boolean = false
    set(value) {
      field = value
      setDraggable(!value && !preventDismiss)
    }
  /**
   * Stored in px. A positive value switches to fixed-height mode: the root and the sheet fill the
   * parent, the visible area is pushed to the canvas, and updateLayout() does nothing.
   */
  var initialHeight: Float = 0f
    set(value) {
      field = dpToPx(value)
    }
  /**
   * Negative input becomes 0, and the value is stored in px.
   */
  var minHeight: Float = 0f
    set(value) {
      field = if (value < 0) 0f else dpToPx(value)
    }
  /**
   * Opens the sheet expanded just below the status bar, skips the collapsed state, and never
   * observes content height.
   */
  var fullHeight: Boolean = false
  /**
   * Only read when initialHeight is positive, to find the footer view under innerView.
   */
  var footerNativeID: String? = null

  /**
   * Last canvas size sent, in dp. The initial -1 lets seedCanvasSize() run until a first push
   * succeeds.
   */
  private var lastPushedCanvasWidth = -1f
  private var lastPushedCanvasHeight = -1f
  /**
   * Removes the footer pre-draw listener. destroy() invokes it once and then clears it.
   */
  private var removeFooterAlignment: (() -> Unit)? = null

  /**
   * Reports "opening" only when the flag is set to true.
   */
  internal var isOpening: Boolean = false
    private set(value) {
      field = value
      if (value) {
        onStateChange(mapOf("presentationId" to presentationId, "state" to "opening"))
      }
    }
  internal var isClosing: Boolean = false
    private set(value) {
      // dismiss() and then the dismiss listener both set it; only the first turns it true.
      val turnedTrue = value && !field
      field = value
      if (turnedTrue) {
        onStateChange(mapOf("presentationId" to presentationId, "state" to "closing"))
      }
    }
  /**
   * Emits on every assignment, so the reset in destroy() always reports "closed".
   */
  internal var isOpen: Boolean = false
    private set(value) {
      field = value
      onStateChange(mapOf("presentationId" to presentationId, "state" to (if (value) "open" else "closed")))
    }
  /**
   * Once true, present(), dismiss() and destroy() all return early, so this view never presents
   * again.
   */
  internal var ended: Boolean = false

  /**
   * The setter drops repeated values, so the event fires only on a real change.
   */
  private var selectedSnapPoint = 0
    set(value) {
      if (field == value) return
      field = value
      onSnapPointChange(mapOf("snapPoint" to value))
    }
  /**
   * Last IME visibility seen by updateKeyboardDetent(). It reacts only when this value flips.
   */
  private var keyboardVisible = false
  /**
   * Detent to restore when the keyboard hides. It holds either STATE_EXPANDED or
   * STATE_HALF_EXPANDED.
   */
  private var detentBeforeKeyboard: Int? = null
  /**
   * Kept together with contentLayoutListener so the listener can be removed from exactly the
   * children it was added to.
   */
  private var observedChildren: List<View> = emptyList()
  private var contentLayoutListener: OnLayoutChangeListener? = null
  /**
   * Set when updateLayout() is called mid-drag. onStateChanged replays it once the sheet stops
   * dragging and settling.
   */
  private var pendingLayoutUpdate = false
  /**
   * Content height last acted on, used to skip duplicate layout updates. It resets to 0 when
   * observation stops.
   */
  private var lastObservedContentHeight = 0f
  /**
   * Initialized only when the React context is a ReactContext. present() and setId() check
   * isInitialized before using it.
   */
  private lateinit var dialogRootViewGroup: DialogRootViewGroup
  /**
   * Last child added. It serves as the content root for height measurement and footer lookup.
   */
  private var innerView: View? = null
  private var eventDispatcher: ReactEventDispatcher? = null
  /**
   * Reused buffer for getLocationInWindow, so getVisibleBottom() allocates nothing.
   */
  private val parentWindowPosition = IntArray(2)

  /**
   * Repaints immediately if a dialog and sheet exist; otherwise the color is applied when
   * present() paints the sheet.
   */
  var sheetBackgroundColor: Int = Color.WHITE
    set(value) {
      field = value
      updateSheetBackground()
    }

  /**
   * The setter takes dp and stores px. At density 2.625 the 28dp default is 73.5px.
   */
  var cornerRadius: Float = dpToPx(28f)
    set(value) {
      field = dpToPx(value)
      updateSheetBackground()
    }

  /**
   * Stored in px. The default keeps targetHeight bounded by screen height alone.
   */
  var maxHeight: Float = Float.MAX_VALUE
    set(value) {
      field = dpToPx(value)
    }

  /**
   * Does nothing before the dialog exists or when the sheet view cannot be found.
   */
  private fun updateSheetBackground() {
    val sheet = dialog?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
    paintSheetBackground(sheet)
  }

  // The outline extends below the sheet by the corner radius, so only the top corners are clipped round.
  internal fun paintSheetBackground(sheet: View) {
    sheet.outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {
        // For a 1000px-tall sheet with a 73.5px radius, the rect ends at 1074px, so the bottom
        // arcs fall outside the view.
        outline.setRoundRect(0, 0, view.width, view.height + ceil(cornerRadius).toInt(), cornerRadius)
      }
    }
    sheet.clipToOutline = true
    sheet.invalidateOutline()
    // The last four cornerRadii entries (bottom-right and bottom-left) are zero, so the bottom
    // corners stay square.
    val drawable = GradientDrawable()
    drawable.setColor(sheetBackgroundColor)
    drawable.cornerRadii = floatArrayOf(
      drawable.cornerRadius,
      drawable.cornerRadius,
      drawable.cornerRadius,
      drawable.cornerRadius,
      0f,
      0f,
      0f,
      0f
    )
    sheet.background = drawable
  }

  /**
   * Without a ReactContext nothing is registered and the dialog root is never created, so
   * present() later reports an error.
   */
  init {
    val reactContext = appContext.reactContext
    if (reactContext is ReactContext) {
      reactContext.addLifecycleEventListener(this)
      eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)

      dialogRootViewGroup = DialogRootViewGroup(context)
      dialogRootViewGroup.setEventDispatcher(eventDispatcher)
      dialogRootViewGroup.setOnSizeChangeListener(object : DialogRootViewGroup.OnSizeChangeListener {
        override fun onSizeChange(width: Int, height: Int) {
          // In content-sized mode, size changes of the root update the canvas width in dp. For
          // example, 1080px at density 2.625 gives about 411.4dp.
          val density = context.resources.displayMetrics.density
          if (initialHeight <= 0) {
            pushCanvasSize(width / density, canvasHeight / density)
          }
          if ((isOpen || isOpening) && !isClosing) {
            // The open state is checked again inside post because the sheet may start closing
            // before the runnable executes.
            post {
              if ((isOpen || isOpening) && !isClosing) {
                updateLayout()
              }
            }
          }
        }
      })
    }
  }

  /**
   * Returns px. API 35+ reads display metrics, API 30–34 reads the current window bounds, and
   * older versions read the real display size.
   */
  private fun getScreenHeight(): Float {
    val screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      context.resources.displayMetrics.heightPixels
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      windowManager.currentWindowMetrics.bounds.height()
    } else {
      val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val size = Point()
      windowManager.defaultDisplay.getRealSize(size)
      size.y
    }
    return screenHeight.toFloat()
  }

  /**
   * Falls back to 0 when the system dimension resource is not found; the same applies to
   * statusBarHeight below.
   */
  private val navigationBarHeight: Int
    get() {
      val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
      return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

  private val statusBarHeight: Int
    get() {
      val id = resources.getIdentifier("status_bar_height", "dimen", "android")
      return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

  /**
   * Runs on every layout of the host. The posted present() ignores repeat calls through its guard.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    seedCanvasSize()
    post {
      present()
    }
  }

  /**
   * In px. For example, a 2400px screen with a 63px status bar gives 2337.
   */
  internal val canvasHeight: Float
    get() = getScreenHeight() - statusBarHeight

  // Push an initial canvas size once, before the sheet content has been measured.
  private fun seedCanvasSize() {
    // Once a canvas width has been pushed, later layouts leave the size to the size-change and
    // visible-canvas paths.
    if (lastPushedCanvasWidth > 0) return
    val density = context.resources.displayMetrics.density
    // Width is capped at the Material maximum sheet width. For example, 1080px against a 1680px
    // cap keeps 1080.
    val effectiveWidth = min(context.resources.displayMetrics.widthPixels.toFloat(), getMaxSheetWidth())
    val fixedHeight = initialHeight
    pushCanvasSize(effectiveWidth / density, (if (fixedHeight > 0) fixedHeight else canvasHeight) / density)
  }

  /**
   * Zero or negative sizes and unchanged pairs are dropped, so shadowNodeProxy.setViewSize only
   * sees new positive dp sizes.
   */
  internal fun pushCanvasSize(widthDp: Float, heightDp: Float) {
    if (widthDp <= 0 || heightDp <= 0) return
    if (widthDp == lastPushedCanvasWidth && heightDp == lastPushedCanvasHeight) return
    lastPushedCanvasWidth = widthDp
    lastPushedCanvasHeight = heightDp
    shadowNodeProxy.setViewSize(widthDp, heightDp)
  }

  /**
   * In px. When the Material dimension is missing, 640dp times density is used, which is 1680px at
   * 2.625.
   */
  private fun getMaxSheetWidth(): Float {
    return try {
      resources.getDimensionPixelSize(com.google.android.material.R.dimen.material_bottom_sheet_max_width).toFloat()
    } catch (e: Resources.NotFoundException) {
      FALLBACK_MAX_SHEET_WIDTH_DP * context.resources.displayMetrics.density
    }
  }

  /**
   * Idempotent through ended. It does not dismiss the dialog, so callers dismiss it first, or call
   * it from the dismiss listener.
   */
  private fun destroy() {
    if (ended) {
      return
    }

    ended = true
    removeFooterAlignment?.invoke()
    removeFooterAlignment = null
    // Flags are reset in this order so the final isOpen = false emits "closed" after any pending
    // "closing".
    this.isOpening = false
    val reactContext = appContext.reactContext
    if (reactContext is ReactContext) {
      reactContext.removeLifecycleEventListener(this)
    }
    stopObservingContentHeight()
    this.isClosing = false
    this.isOpen = false

    dialog = null
    innerView = null
  }

  // Half-expanded ratio for the target height; content taller than the screen uses the largest ratio.
  private fun getHalfExpandedRatio(contentHeight: Float): Float {
    if (contentHeight >= getScreenHeight()) {
      return 0.99f
    }

    // Uses targetHeight, which is clamped, rather than raw content. For example, 800 / 2000 gives
    // 0.4, while 10 / 2000 clamps to 0.01.
    val ratio = targetHeight / getScreenHeight()
    return clampRatio(ratio)
  }

  private fun present() {
    // Re-entry is blocked while a sheet is opening, open or closing, and permanently after ended.
    if (ended || !isAttachedToWindow || isOpen || isOpening || isClosing) {
      return
    }

    val contentHeight = this.contentHeight

    // Wait until the content has been laid out at the pushed canvas width.
    if (stateWrapper != null && !fullHeight) {
      // The pushed dp width converted back to px. At 411.4dp × 2.625 that is about 1080, and the
      // child's width must match within 1px before presenting.
      val requestedWidth = lastPushedCanvasWidth * context.resources.displayMetrics.density
      val packedWidth = innerView?.width?.toFloat() ?: 0f
      if (contentHeight <= 0f || requestedWidth <= 0f || abs(packedWidth - requestedWidth) > 1f) {
        return
      }
    }

    // Find the hosting Activity's window by unwrapping the context.
    var searchContext: Context? = context
    // Walks the ContextWrapper chain until an Activity is found, or until the chain ends.
    var window: Window? = null
    while (searchContext != null) {
      if (searchContext is Activity) {
        window = searchContext.window
        break
      }
      searchContext = (searchContext as? ContextWrapper)?.baseContext
    }

    // The error path ends the view through destroy(), which also emits "closed".
    if (window == null || !::dialogRootViewGroup.isInitialized) {
      onError(mapOf("presentationId" to presentationId, "message" to "No available sheet Activity"))
      destroy()
      return
    }

    // Carry the host window's system bar appearance over to the dialog window.
    val previousAppearance = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars
    // Read from the host window before the dialog exists. Null results leave the dialog's default
    // appearance in place.
    val previousNavigationAppearance = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars

    dialog = BottomSheetDialog(context, R.style.EazoEdgeToEdgeBottomSheetDialogTheme).also { dlg ->
      dlg.setContentView(dialogRootViewGroup)
      // Fixed-height sheets need the root to fill the sheet rather than wrap its content.
      if (initialHeight > 0) {
        dialogRootViewGroup.layoutParams =
          FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
      }
      dlg.setCancelable(!preventDismiss)
      dlg.setDismissWithAnimation(true)
      // Captured by startOpening() and reassigned below before show(), so the show listener sees
      // the computed detent.
      var targetState = BottomSheetBehavior.STATE_EXPANDED
      // Setting isClosing emits "closing" unless dismiss() already did.
      dlg.setOnDismissListener {
        isClosing = true
        destroy()
      }
      dlg.setOnShowListener {
        val sheet = dlg.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)

        if (sheet != null) {
          // Animates the sheet from its collapsed, zero-peek start to the computed detent, unless
          // teardown has begun.
          fun startOpening() {
            if (ended || isClosing) return
            BottomSheetBehavior.from(sheet).setState(targetState)
          }

          // Painting and opening wait for a real layout. The one-shot listener removes itself on
          // the first layout change.
          if (sheet.isLaidOut && !sheet.isLayoutRequested) {
            paintSheetBackground(sheet)
            sheet.post { startOpening() }
          } else {
            sheet.addOnLayoutChangeListener(object : OnLayoutChangeListener {
              override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
              ) {
                view.removeOnLayoutChangeListener(this)
                paintSheetBackground(sheet)
                sheet.post { startOpening() }
              }
            })
          }
        }

        dlg.window?.let { window ->
          val controller = WindowInsetsControllerCompat(window, window.decorView)

          if (previousNavigationAppearance != null) {
            controller.isAppearanceLightNavigationBars = previousNavigationAppearance
          }

          if (previousAppearance != null) {
            EdgeToEdgeUtils.setLightStatusBar(window, previousAppearance)
          }
        }
      }

      // Without the sheet view, the behavior is not configured and targetState stays
      // STATE_EXPANDED.
      val sheet = dlg.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return@also
      paintSheetBackground(sheet)
      sheet.elevation = 0f
        if (initialHeight > 0) {
          // Fixed-height sheets fill the parent and push their visible area to the canvas on every layout.
          sheet.layoutParams = sheet.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
          }
          // Runs on every layout. updateVisibleCanvas() itself ignores calls until the sheet is
          // fully open.
          sheet.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            updateVisibleCanvas(v)
          }
        }

      if (initialHeight > 0 && footerNativeID != null) {
          val footerLocation = IntArray(2)
          val rootLocation = IntArray(2)
          val listener = ViewTreeObserver.OnPreDrawListener {
            val harnessRoot = innerView
            val rootView = sheet.parent as? View
            val footerId = footerNativeID
            // Keep the footer pinned to the visible bottom edge while the sheet is fully presented.
            if (isOpen && !isOpening && !isClosing && harnessRoot != null && rootView != null && footerId != null) {
              updateKeyboardDetent(sheet)
              updateVisibleCanvas(sheet)
              val footer = ReactFindViewUtil.findView(harnessRoot, footerId)
              if (footer != null) {
                // Visible sheet height in the parent. Below the target height the footer sits in
                // its normal place.
                val sheetHeight = rootView.height - sheet.top
                if (sheetHeight < targetHeight) {
                  footer.translationY = 0f
                } else {
                  rootView.getLocationOnScreen(rootLocation)
                  footer.getLocationOnScreen(footerLocation)
                  val visibleBottom = rootLocation[1] + getVisibleBottom(sheet)
                  val footerTop = footerLocation[1]
                  // Screen coordinates include the current translation, so the delta accumulates.
                  // For example, visible bottom 1800, footer top 1700 and footer height 150 give
                  // -50, moving the footer up 50px.
                  val delta = visibleBottom - footerTop - footer.height
                   footer.translationY += delta
                }
              }
            }
            // Returning true lets the frame draw.
            true
          }
          sheet.viewTreeObserver.addOnPreDrawListener(listener)
          removeFooterAlignment = {
            if (sheet.viewTreeObserver.isAlive) {
              sheet.viewTreeObserver.removeOnPreDrawListener(listener)
            }
          }
        }

      // Starts hidden, then picks the detent per mode. Only the final state matters because it is
      // copied into targetState.
      val initialBehavior = BottomSheetBehavior.from(sheet).apply {
        state = BottomSheetBehavior.STATE_HIDDEN
        skipCollapsed = fullHeight
        isDraggable = !preventDismiss && !disableDrag
        isHideable = true

        if (fullHeight) {
          isFitToContents = false
          expandedOffset = statusBarHeight
          state = BottomSheetBehavior.STATE_EXPANDED
          selectedSnapPoint = 2
        } else if (preventExpansion) {
          isFitToContents = true
          halfExpandedRatio = getHalfExpandedRatio(contentHeight)
          // The half-expanded ratio times screen height, in px. For example, 0.4 × 2000 gives 800.
          maxHeight = (halfExpandedRatio * getScreenHeight()).toInt()
          state = BottomSheetBehavior.STATE_HALF_EXPANDED
          selectedSnapPoint = 1
        } else {
          isFitToContents = false
          halfExpandedRatio = getHalfExpandedRatio(contentHeight)
          expandedOffset = statusBarHeight
          // For example, on a 2400px screen with 63px and 126px bars the threshold is 2211, so a
          // 2300px target opens expanded.
          if (targetHeight >= getScreenHeight() - statusBarHeight - navigationBarHeight) {
            state = BottomSheetBehavior.STATE_EXPANDED
            selectedSnapPoint = 2
          } else {
            state = BottomSheetBehavior.STATE_HALF_EXPANDED
            selectedSnapPoint = 1
          }
        }
      }

      // The computed detent is saved, then the sheet is parked collapsed at zero peek so
      // startOpening() animates it in.
      targetState = initialBehavior.state
      initialBehavior.apply {
        peekHeight = 0
        state = BottomSheetBehavior.STATE_COLLAPSED
        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
          override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Opening completes the first time the sheet reaches a resting detent while showing.
            // The peek then becomes the target height, at least 1px.
            if (isOpening && dlg.isShowing && (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_HALF_EXPANDED)) {
              isOpening = false
              isOpen = true
              if (!fullHeight) {
                peekHeight = targetHeight.toInt().coerceAtLeast(1)
              }
              if (!fullHeight && initialHeight <= 0) {
                startObservingContentHeight()
              }
            }
            updateVisibleCanvas(bottomSheet)
            when (newState) {
              BottomSheetBehavior.STATE_EXPANDED -> selectedSnapPoint = 2
              BottomSheetBehavior.STATE_HALF_EXPANDED -> selectedSnapPoint = 1
              // Collapsed is reported as 1 because, once open, the peek equals the target height.
              BottomSheetBehavior.STATE_COLLAPSED -> selectedSnapPoint = 1
              BottomSheetBehavior.STATE_HIDDEN -> selectedSnapPoint = 0
            }
            // Deferred content changes are applied once the sheet comes to rest.
            if (newState != BottomSheetBehavior.STATE_DRAGGING &&
              newState != BottomSheetBehavior.STATE_SETTLING &&
              pendingLayoutUpdate
            ) {
              pendingLayoutUpdate = false
              updateLayout()
            }
          }

          override fun onSlide(bottomSheet: View, slideOffset: Float) {
            updateVisibleCanvas(bottomSheet)
          }
        })
      }
    }
    // Set before show() so the callbacks registered above see the opening phase.
    isOpening = true

    try {
      dialog?.show()
    } catch (error: RuntimeException) {
      onError(mapOf("presentationId" to presentationId, "message" to (error.message ?: "Sheet presentation failed")))
      // The listener is cleared so the forced dismiss does not emit "closing". destroy() then
      // reports "closed".
      dialog?.setOnDismissListener(null)
      dialog?.dismiss()
      destroy()
      return
    }
  }

  /**
   * Called from the footer pre-draw listener. It acts only when IME visibility flips.
   */
  private fun updateKeyboardDetent(sheet: View) {
    val insets = ViewCompat.getRootWindowInsets(sheet) ?: return
    val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
    if (visible == keyboardVisible) return
    keyboardVisible = visible

    // Sheets that prevent expansion or use full height ignore keyboard detent changes
    // and keep their configured peek/detent layout.
    if (preventExpansion || fullHeight) {
      return
    }

    val behavior = BottomSheetBehavior.from(sheet)
    if (visible) {
      // Remembers the detent the user was on, so hiding the keyboard can return to it.
      detentBeforeKeyboard = if (selectedSnapPoint == 2) {
        BottomSheetBehavior.STATE_EXPANDED
      } else {
        BottomSheetBehavior.STATE_HALF_EXPANDED
      }
      behavior.state = BottomSheetBehavior.STATE_EXPANDED
      return
    }

    val restoreState = detentBeforeKeyboard
    detentBeforeKeyboard = null
    // A sheet that was hidden meanwhile is left alone.
    if (restoreState != null && behavior.state != BottomSheetBehavior.STATE_HIDDEN) {
      behavior.state = restoreState
    }
  }

  /**
   * Returns px in the parent's coordinates. With no IME, the full parent height is used.
   */
  private fun getVisibleBottom(sheet: View): Int {
    val rootView = sheet.parent as? View ?: return 0
    val insets = ViewCompat.getRootWindowInsets(sheet) ?: return rootView.height
    val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    if (imeBottom == 0) {
      return rootView.height
    }

    val navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
    rootView.getLocationInWindow(parentWindowPosition)
    // For example, a 2400px window with a 900px IME inset, a 126px nav inset and the parent at y 0
    // gives 1626, capped at the parent height.
    return min(rootView.height, sheet.rootView.height - imeBottom + navigationBottom - parentWindowPosition[1])
  }

  // Push the visible part of a fixed-height sheet back to the canvas, so content can follow
  // the sheet's visible bottom edge during gestures and keyboard changes.
  private fun updateVisibleCanvas(sheet: View) {
    if (initialHeight <= 0 || !isOpen || isOpening || isClosing) return
    val density = context.resources.displayMetrics.density
    // For example, top 600 and visible bottom 1626 give 1026px, which is about 390.9dp at 2.625.
    // The height is at least 1px.
    pushCanvasSize(sheet.width / density, (getVisibleBottom(sheet) - sheet.top).coerceAtLeast(1) / density)
  }

  /**
   * Only content-sized sheets after opening are adjusted; fullHeight and fixed-height sheets keep
   * their initial setup.
   */
  fun updateLayout() {
    if (fullHeight || initialHeight > 0 || isOpening) {
      return
    }
    val dlg = dialog ?: return
    val contentHeight = this.contentHeight
    val sheet = dlg.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
    val bottomSheetBehavior = BottomSheetBehavior.from(sheet)
    val state = bottomSheetBehavior.state
    val previousRatio = bottomSheetBehavior.halfExpandedRatio
    val newRatio = getHalfExpandedRatio(contentHeight)
    val effectiveFullHeight = targetHeight >= getScreenHeight() - statusBarHeight - navigationBarHeight
    // Mid-drag changes are deferred and replayed from onStateChanged.
    if (state == BottomSheetBehavior.STATE_DRAGGING) {
      pendingLayoutUpdate = true
      return
    }
    // Ratio and peek are updated before any state change, so the next detent uses the new heights.
    bottomSheetBehavior.halfExpandedRatio = newRatio
    bottomSheetBehavior.peekHeight = targetHeight.toInt().coerceAtLeast(1)
    if (preventExpansion) {
      bottomSheetBehavior.maxHeight = (bottomSheetBehavior.halfExpandedRatio * getScreenHeight()).toInt()
      sheet.requestLayout()
    }
    // While settling, the sheet is re-targeted only if the half-expanded ratio moved.
    if (state == BottomSheetBehavior.STATE_SETTLING) {
      if (previousRatio != newRatio) {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
      }
      return
    }
    // Tall content expands unless expansion is prevented. Setting STATE_HALF_EXPANDED again in the
    // last branch applies a changed ratio.
    if (effectiveFullHeight && bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED && !preventExpansion) {
      bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    } else if (!effectiveFullHeight && bottomSheetBehavior.state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
      bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    } else if (state == BottomSheetBehavior.STATE_HALF_EXPANDED && previousRatio != newRatio) {
      bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }
  }

  /**
   * Setting isClosing emits "closing". The dialog is made cancelable so cancel() works even with
   * preventDismiss. Its dismiss listener then runs destroy().
   */
  fun dismiss() {
    if (ended || isClosing) {
      return
    }
    // With no dialog there is nothing to animate, so the view ends at once.
    val dlg = dialog ?: run {
      destroy()
      return
    }
    isClosing = true
    dlg.setCancelable(true)
    dlg.cancel()
  }

  /**
   * Listens on each direct child of innerView and reacts only to height changes that alter
   * contentHeight.
   */
  private fun startObservingContentHeight() {
    stopObservingContentHeight()
    val group = innerView as? ViewGroup ?: return
    val listener = OnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
      if (bottom - top != oldBottom - oldTop) {
        val contentHeight = this.contentHeight
        if (contentHeight == lastObservedContentHeight) {
          return@OnLayoutChangeListener
        }
        if (contentHeight > 0 && (isOpen || isOpening) && !isClosing) {
          lastObservedContentHeight = contentHeight
          updateLayout()
        }
      }
    }
    val children = ArrayList<View>(group.childCount)
    for (index in 0 until group.childCount) {
      val child = group.getChildAt(index)
      child.addOnLayoutChangeListener(listener)
      children.add(child)
    }
    contentLayoutListener = listener
    observedChildren = children
    // Applies the current height immediately instead of waiting for the next child layout.
    val contentHeight = this.contentHeight
    if (contentHeight > 0) {
      if (contentHeight == lastObservedContentHeight) {
        return
      }
      lastObservedContentHeight = contentHeight
      updateLayout()
    }
  }

  /**
   * Also resets lastObservedContentHeight, so the next start applies the current height again.
   */
  private fun stopObservingContentHeight() {
    val listener = contentLayoutListener
    if (listener != null) {
      observedChildren.forEach { child ->
        child.removeOnLayoutChangeListener(listener)
      }
    }
    contentLayoutListener = null
    observedChildren = emptyList()
    lastObservedContentHeight = 0f
  }

  /**
   * Tallest direct child of innerView, in px. It is 0 when innerView is missing or is not a
   * ViewGroup.
   */
  private val contentHeight: Float
    get() {
      val group = innerView as? ViewGroup ?: return 0f
      var maxContentHeight = 0f
      for (index in 0 until group.childCount) {
        val childHeight = group.getChildAt(index).height
        if (childHeight.toFloat() > maxContentHeight) {
          maxContentHeight = childHeight.toFloat()
        }
      }
      return maxContentHeight
    }

  /**
   * The maximum is tested first, then minHeight. For example, content 3000 on a 2400 screen gives
   * 2400, and content 100 with minHeight 200 gives 200.
   */
  private val targetHeight: Float
    get() {
      val desired = if (initialHeight > 0) initialHeight else contentHeight
      val effectiveMax = min(maxHeight, getScreenHeight())
      return when {
        desired > effectiveMax -> effectiveMax
        desired < minHeight -> minHeight
        else -> desired
      }
    }

  /**
   * Does nothing without a dialog; present() applies the same rule when it configures the
   * behavior.
   */
  private fun setDraggable(draggable: Boolean) {
    dialog?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.let { sheet ->
      val behavior = BottomSheetBehavior.from(sheet)
      behavior.isDraggable = draggable
    }
  }

  override fun onHostResume() {
  }

  override fun onHostPause() {
  }

  /**
   * Host teardown dismisses any open dialog and ends this view.
   */
  override fun onHostDestroy() {
    dispose()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    dispose()
  }

  /**
   * The dismiss listener is cleared first, so no "closing" event is sent. destroy() then emits
   * "closed".
   */
  private fun dispose() {
    dialog?.setOnDismissListener(null)
    dialog?.dismiss()
    destroy()
  }

  /**
   * Children live in the dialog root, so structure requests are forwarded there.
   */
  override fun dispatchProvideStructure(structure: ViewStructure?) {
    structure ?: return

    dialogRootViewGroup.dispatchProvideStructure(structure)
  }

  /**
   * Keeps the dialog root's id in step with the host's id.
   */
  override fun setId(id: Int) {
    super.setId(id)

    if (::dialogRootViewGroup.isInitialized) {
      dialogRootViewGroup.setId(id)
    }
  }

  /**
   * Children are moved into the dialog root; innerView tracks the most recently added one.
   */
  override fun addView(child: View, index: Int) {
    innerView = child
    dialogRootViewGroup.addView(child as ViewGroup, index)
  }

  override fun removeView(view: View?) {
    UiThreadUtil.assertOnUiThread()
    if (view != null) {
      dialogRootViewGroup.removeView(view)
    }
  }

  override fun removeViewAt(index: Int) {
    UiThreadUtil.assertOnUiThread()
    val child: View? = dialogRootViewGroup.getChildAt(index)
    dialogRootViewGroup.removeView(child)
  }

  /**
   * Adds nothing, so the host exposes no accessibility children of its own.
   */
  override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
  }

  override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
    return false
  }

  /**
   * For example, 28dp at density 2.625 gives 73.5px.
   */
  fun dpToPx(dp: Float): Float = dp * context.resources.displayMetrics.density

  /**
   * Keeps behavior ratios within 0.01 to 0.99.
   */
  private fun clampRatio(ratio: Float): Float {
    return when {
      ratio.toDouble() < 0.01 -> 0.01f
      ratio.toDouble() > 0.99 -> 0.99f
      else -> ratio
    }
  }
}

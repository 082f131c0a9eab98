package expo.modules.eazobottomsheet

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.facebook.react.uimanager.JSTouchDispatcher
import com.facebook.react.uimanager.events.EventDispatcher

/**
 * The bottom sheet dialog's root: holds the React children added to the sheet, reports its size
 * changes, and sends its children's touches to React through the event dispatcher it is given.
 */
@SuppressLint("ViewConstructor")
class DialogRootViewGroup(context: Context) : FrameLayout(context) {
  fun interface OnSizeChangeListener {
    fun onSizeChange(width: Int, height: Int)
  }

  private val touchDispatcher = JSTouchDispatcher(this)
  private var eventDispatcher: EventDispatcher? = null
  private var sizeChangeListener: OnSizeChangeListener? = null

  fun setEventDispatcher(dispatcher: EventDispatcher?) {
    eventDispatcher = dispatcher
  }

  fun setOnSizeChangeListener(listener: OnSizeChangeListener) {
    sizeChangeListener = listener
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    sizeChangeListener?.onSizeChange(w, h)
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    eventDispatcher?.let { touchDispatcher.handleTouchEvent(event, it) }
    return super.onInterceptTouchEvent(event)
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    eventDispatcher?.let { touchDispatcher.handleTouchEvent(event, it) }
    super.onTouchEvent(event)
    // The touch belongs to React's children, so it is always taken.
    return true
  }
}

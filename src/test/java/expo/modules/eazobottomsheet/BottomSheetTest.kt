/*
 * These Robolectric tests drive the EazoBottomSheet view through ExpoTestHost. Each sheet is
 * created with props and given a 100 px child, then laid out in an Activity; the test reads the
 * BottomSheetBehavior of the dialog that shows and the events the view emitted. States and snap
 * points are parsed from the host's event log as text. Props change through setProps, and the
 * sheet closes through the view function dismiss.
 */
package expo.modules.eazobottomsheet

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import expo.modules.ExpoTestHost
import expo.modules.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BottomSheetTest {
  /**
   * JUnit builds one instance per test method, so each test gets a fresh Activity and host and
   * starts with an empty event log.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val expo = ExpoTestHost(activity)
  /**
   * Props are in dp while the behavior works in px: initialHeight 200 gives peekHeight 200 ×
   * density and halfExpandedRatio 200 × density / screen.
   */
  private val density = activity.resources.displayMetrics.density
  private val screen = activity.resources.displayMetrics.heightPixels.toFloat()

  /** A sheet view with [props] and one 100 px child, laid out in the Activity. */
  private fun present(props: Map<String, Any?>): BottomSheetBehavior<*> {
    // Tag 100 also becomes the view's id, which is how findViewById(100) finds it again later.
    val view = expo.host.createView("EazoBottomSheet", 100, props)
    view as BottomSheetView
    view.addView(FrameLayout(activity).apply { addView(View(activity), FrameLayout.LayoutParams(-1, 100)) }, 0)
    activity.setContentView(view)
    // Advances the main looper by two seconds, so the posted layout, the dialog's show and its
    // animations have all run before the dialog is read.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
    // The behavior hangs on Material's design_bottom_sheet container inside the dialog.
    return BottomSheetBehavior.from(dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!)
  }

  /**
   * Takes the "state" string from each onStateChange event's JSON text, in emission order.
   */
  private fun states() = expo.events.filter { it.startsWith("onStateChange") }.map { it.substringAfter("\"state\":\"").substringBefore("\"") }

  @Test
  fun opensOnLayoutTakesPropsAndDismisses() {
    val behavior = present(mapOf("presentationId" to 7, "initialHeight" to 200, "preventDismiss" to true))
    assertEquals(listOf("opening", "open"), states())
    assertTrue(expo.events.any { it == "onSnapPointChange {\"snapPoint\":1}" })
    // Every event that carries a presentationId carries this sheet's 7.
    assertTrue(expo.events.all { "presentationId" !in it || "\"presentationId\":7" in it })
    assertEquals(false, behavior.isDraggable)
    // With preventDismiss still true, setting disableDrag to false alone leaves dragging off; it
    // turns on only once preventDismiss is cleared as well.
    expo.host.setProps("EazoBottomSheet", activity.findViewById<View>(100)!!, mapOf("disableDrag" to false))
    assertEquals(false, behavior.isDraggable)
    expo.host.setProps("EazoBottomSheet", activity.findViewById<View>(100)!!, mapOf("preventDismiss" to false))
    assertEquals(true, behavior.isDraggable)
    // settle waits for the view call itself, and the idle then lets the closing animation finish.
    expo.host.callView("EazoBottomSheet", "dismiss", 100, emptyList()).settle()
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    assertEquals(listOf("opening", "open", "closing", "closed"), states())
    assertEquals("onSnapPointChange {\"snapPoint\":0}", expo.events.last { it.startsWith("onSnapPointChange") })
  }

  @Test
  fun fullHeightOpensExpanded() {
    present(mapOf("fullHeight" to true))
    // fullHeight opens at snap point 2, where initialHeight alone opens at 1.
    assertTrue(expo.events.contains("onSnapPointChange {\"snapPoint\":2}"))
  }

  @Test
  fun heightIsClampedBetweenMinAndMaxAndGivesTheHalfExpandedRatio() {
    val fixed = present(mapOf("initialHeight" to 200))
    assertEquals(200 * density / screen, fixed.halfExpandedRatio, 0.001f)
    assertEquals((200 * density).toInt(), fixed.peekHeight)
    // Each sheet is dismissed before the next is presented, so getLatestDialog returns the new
    // one.
    ShadowDialog.getLatestDialog().dismiss()
    // sheetMaxHeight 50 caps the 200 dp height at 50, and minHeight 300 raises it to 300.
    assertEquals((50 * density).toInt(), present(mapOf("initialHeight" to 200, "sheetMaxHeight" to 50)).peekHeight)
    ShadowDialog.getLatestDialog().dismiss()
    assertEquals((300 * density).toInt(), present(mapOf("initialHeight" to 200, "minHeight" to 300)).peekHeight)
    ShadowDialog.getLatestDialog().dismiss()
    // A height far beyond the screen leaves the ratio at 0.99 rather than 1 or more.
    assertEquals(0.99f, present(mapOf("initialHeight" to 100_000)).halfExpandedRatio, 0.0001f)
  }

  @Test
  fun aViewOutsideAnActivityReportsAnError() {
    // The view is built directly on the application context, which is not an Activity, so id and
    // presentationId are set by hand and no sheet can open.
    val view = BottomSheetView(activity.applicationContext, expo.host.appContext)
    view.id = 101
    view.presentationId = 3
    activity.setContentView(view)
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    // The error is the first event the view emits.
    assertEquals("onError {\"presentationId\":3,\"message\":\"No available sheet Activity\"}", expo.events.first())
  }
}

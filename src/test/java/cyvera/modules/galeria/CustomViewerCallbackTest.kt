/*
 * Checks CustomViewerCallback against a page whose image sits two layouts deep. onInit fades the
 * thumbnail out, and a long press on the image reports the page's index. onPageSelected reports
 * the new index, and onRelease brings the thumbnail back after a delay. Time moves only when the
 * main looper is idled by hand.
 */
package cyvera.modules.galeria

import android.app.Application
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomViewerCallbackTest {
  @Test
  fun fadesReportsLongPressesAndIndexAndRestoresTheThumbnail() {
    val context = RuntimeEnvironment.getApplication()
    val thumbnail = ImageView(context)
    val image = ImageView(context)
    val page = FrameLayout(context).apply { addView(FrameLayout(context).apply { addView(image) }) }
    val holder = object : RecyclerView.ViewHolder(page) {}
    val events = mutableListOf<String>()
    val callback = CustomViewerCallback(thumbnail, { events += "index $it" }, { events += "long $it" })

    callback.onInit(holder, 3)
    // 500 ms is enough for the fade-out to reach zero.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertEquals(0f, thumbnail.alpha)
    assertTrue(image.performLongClick())
    GaleriaViewerFeedback.busy = true
    // The long press is consumed while busy but not reported, so events holds a single "long 3".
    assertTrue("consumed even while busy", image.performLongClick())
    GaleriaViewerFeedback.busy = false
    callback.onPageSelected(4, holder)
    assertEquals(listOf("long 3", "index 4"), events)

    callback.onRelease(holder, page)
    // After 200 ms the thumbnail is still hidden; by 230 ms in total it is fully shown again.
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    assertEquals(0f, thumbnail.alpha)
    ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)
    assertEquals(1f, thumbnail.alpha)
  }
}

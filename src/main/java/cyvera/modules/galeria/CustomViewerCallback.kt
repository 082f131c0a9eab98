/*
 * Bridges the image viewer's callbacks to the gallery: opening hides the source thumbnail and
 * wires long-press on the viewer's image, page changes report the new index, and release brings
 * the thumbnail back.
 */
package cyvera.modules.galeria

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.github.iielse.imageviewer.core.ViewerCallback

/**
 * Hides the tapped thumbnail while the fullscreen viewer is shown and restores it shortly
 * after the viewer is released.
 */
internal class CustomViewerCallback(
    private val childView: ImageView,
    private val onIndexChange: (Int) -> Unit,
    private val onViewerLongPress: (Int) -> Unit,
) : ViewerCallback {
  override fun onInit(viewHolder: RecyclerView.ViewHolder, position: Int) {
    // The thumbnail fades to alpha 0 over 180 ms and stays hidden until onRelease resets it to 1
    // after 230 ms.
    childView.animate().alpha(0f).setDuration(180).start()

    findViewerImageView(viewHolder.itemView)?.setOnLongClickListener {
      // A long press is ignored while GaleriaViewerFeedback reports busy, but returning true
      // consumes the event either way.
      if (!GaleriaViewerFeedback.isBusy()) {
        onViewerLongPress(position)
      }

      true
    }
  }

  override fun onRelease(viewHolder: RecyclerView.ViewHolder, view: View) {
    Handler(Looper.getMainLooper()).postDelayed({
      childView.alpha = 1f
    }, 230)
  }

  override fun onPageSelected(position: Int, viewHolder: RecyclerView.ViewHolder) {
    onIndexChange(position)
  }
}

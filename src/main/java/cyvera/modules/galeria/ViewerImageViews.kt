package cyvera.modules.galeria

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/** The viewer page's image: the item view itself or the first ImageView below it, depth first. */
internal fun findViewerImageView(view: View): ImageView? {
  if (view is ImageView) return view
  if (view is ViewGroup) {
    for (index in 0 until view.childCount) {
      findViewerImageView(view.getChildAt(index))?.let { return it }
    }
  }
  return null
}

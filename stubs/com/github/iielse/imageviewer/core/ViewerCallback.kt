/*
 * Stand-in for the image viewer library's ViewerCallback (not served by a registry): the three
 * calls the viewer makes as it opens, pages and closes.
 */
package com.github.iielse.imageviewer.core

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface ViewerCallback {
  fun onInit(viewHolder: RecyclerView.ViewHolder, position: Int)
  fun onRelease(viewHolder: RecyclerView.ViewHolder, view: View)
  fun onPageSelected(position: Int, viewHolder: RecyclerView.ViewHolder)
}

/* Stand-in for Expo's module host: the view also takes the CSS props opacity and backgroundColor. */
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
  Prop("opacity") { view: T, opacity: Float -> view.alpha = opacity }
  Prop("backgroundColor") { view: T, color: Int -> view.setBackgroundColor(color) }
}

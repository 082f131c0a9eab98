/*
 * Registers a native Expo view module named "EazoBottomSheet" that exposes BottomSheetView to
 * JavaScript. Each JS prop is copied straight onto a matching view field, with no checks or
 * conversion here. The view also gets one async command, dismiss, and four declared event names it
 * can send back to JS.
 */
package expo.modules.eazobottomsheet

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class BottomSheetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EazoBottomSheet")

    View(BottomSheetView::class) {
      UseCSSProps()

      // JS listeners can only receive events whose names are declared here, so each name the view
      // emits must appear in this list.
      Events("onAttemptDismiss", "onSnapPointChange", "onStateChange", "onError")

      // JS calls this on a view ref, and the module passes in the BottomSheetView instance behind
      // that ref.
      AsyncFunction("dismiss") { view: BottomSheetView ->
        view.dismiss()
      }

      Prop("fullHeight") { view: BottomSheetView, fullHeight: Boolean ->
        view.fullHeight = fullHeight
      }

      Prop("disableDrag") { view: BottomSheetView, disableDrag: Boolean ->
        view.disableDrag = disableDrag
      }

      Prop("sheetBackgroundColor") { view: BottomSheetView, color: Int ->
        view.sheetBackgroundColor = color
      }

      Prop("cornerRadius") { view: BottomSheetView, radiusDp: Float ->
        view.cornerRadius = radiusDp
      }

      Prop("footerNativeID") { view: BottomSheetView, footerID: String? ->
        view.footerNativeID = footerID
      }

      Prop("initialHeight") { view: BottomSheetView, height: Float ->
        view.initialHeight = height
      }

      Prop("minHeight") { view: BottomSheetView, height: Float ->
        view.minHeight = height
      }

      // The JS name "sheetMaxHeight" maps to the view's maxHeight field, so renaming either side
      // breaks the link.
      Prop("sheetMaxHeight") { view: BottomSheetView, height: Float ->
        view.maxHeight = height
      }

      Prop("preventDismiss") { view: BottomSheetView, preventDismiss: Boolean ->
        view.preventDismiss = preventDismiss
      }

      Prop("preventExpansion") { view: BottomSheetView, preventExpansion: Boolean ->
        view.preventExpansion = preventExpansion
      }

      Prop("presentationId") { view: BottomSheetView, presentationId: Int ->
        view.presentationId = presentationId
      }
    }
  }
}

/*
 * Registers the NativeSwiftScreen module with two async functions that run on the main queue.
 * present opens NativeSwiftDemoActivity from the current activity and passes the title and message
 * as intent extras. dismiss closes that activity only when it is the one currently in front.
 */
package expo.modules.nativeswiftscreen

import android.content.Intent
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativeSwiftScreenModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeSwiftScreen")

    AsyncFunction("present") { options: NativeSwiftScreenOptions? ->
      val activity = appContext.currentActivity
        ?: throw CodedException("Cannot present the native Android screen without an active Activity.")

      // Fall back to the default title and message when no options are passed
      val resolvedOptions = options ?: NativeSwiftScreenOptions()

      val intent = Intent(activity, NativeSwiftDemoActivity::class.java)
      intent.putExtra("expo.modules.nativeswiftscreen.TITLE", resolvedOptions.title)
      intent.putExtra("expo.modules.nativeswiftscreen.MESSAGE", resolvedOptions.message)
      // Starting from an Activity context means the intent needs no new-task flag.
      activity.startActivity(intent)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("dismiss") {
      val activity = appContext.currentActivity
      // Any other current activity, or none, is left untouched, so dismiss does nothing unless the
      // demo screen is showing.
      if (activity is NativeSwiftDemoActivity) {
        activity.finish()
      }
    }.runOnQueue(Queues.MAIN)
  }
}

/*
 * Builds a plain vertical page of two text views in code, filling each from its intent extra or
 * from the default options.
 */
package expo.modules.nativeswiftscreen

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/** The full-screen native page NativeSwiftScreen presents: its TITLE and MESSAGE extras. */
class NativeSwiftDemoActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val defaults = NativeSwiftScreenOptions()
    val title = TextView(this).apply {
      textSize = 28f
      // A missing extra falls back to the default options, so the page still shows text when
      // started without extras.
      text = intent.getStringExtra("expo.modules.nativeswiftscreen.TITLE") ?: defaults.title
    }
    val message = TextView(this).apply {
      textSize = 18f
      text = intent.getStringExtra("expo.modules.nativeswiftscreen.MESSAGE") ?: defaults.message
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(48, 96, 48, 48)
      addView(title)
      addView(message)
    })
  }
}

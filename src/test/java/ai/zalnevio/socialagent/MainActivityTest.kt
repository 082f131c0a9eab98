/*
 * Robolectric tests of MainActivity's Compose screen, read through its semantics tree. They cover
 * how incoming links, notification taps and recreation set and keep the activity's four pending
 * targets (mini app, public invite, deep link, listening). They also cover how start and stop move
 * the app's foreground flag and resend the remembered push token. Further tests check the
 * recording, notification-permission and frame-budget reactions. Helpers build explicit intents,
 * show the activity, then find texts and click handlers in the merged semantics nodes.
 */
package ai.zalnevio.socialagent

import ai.zalnevio.socialagent.TestServer.waitFor
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.FrameMetrics
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowLooper
import unnamed.AgentSession
import unnamed.DeepLinkTarget
import unnamed.FrameBudgetMonitor
import unnamed.GlassBudget
import unnamed.RecordingState
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : WithAgentServer() {
  init {
    // JUnit makes a new instance for each test, so this reset runs before every test even though
    // GlassBudget's flag is shared.
    GlassBudget.overBudget.value = false
    // Robolectric's activity contexts are not marked as activity contexts, so getDisplay() in
    // onCreate would throw; mark them as Android does before onCreate runs.
    app.registerActivityLifecycleCallbacks(object : EmptyActivityCallbacks() {
      override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        val base = activity.baseContext
        // The field is private to the context implementation, hence reflection;
        // onActivityPreCreated runs before the activity's onCreate, which is where getDisplay() is
        // called.
        base.javaClass.getDeclaredField("mContextType").apply { isAccessible = true }.setInt(base, 2)
      }
    })
  }

  /** Compose's snapshot notifier runs on the main looper: leave nothing queued for the next test. */
  @After
  fun idle() = ShadowLooper.idleMainLooper()

  /**
   * Empty bodies so the object in init overrides onActivityPreCreated alone.
   */
  private open class EmptyActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }

  private val app get() = RuntimeEnvironment.getApplication() as AgentApplication

  /**
   * An explicit intent for MainActivity with the given action; a null uri leaves the intent
   * without data.
   */
  private fun intent(uri: String? = null, action: String = Intent.ACTION_VIEW) =
    Intent(action, uri?.let(Uri::parse), app, MainActivity::class.java)

  /**
   * setup() drives the activity through create, start and resume until it is visible.
   */
  private fun shown(intent: Intent = Intent(app, MainActivity::class.java)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

  /**
   * Depth-first search for the first view implementing RootForTest, the Compose host;
   * getAllSemanticsNodes(true) returns the merged tree, so a button's node carries its label's
   * text.
   */
  private fun nodes(activity: MainActivity): List<SemanticsNode> {
    fun find(view: View): RootForTest? = view as? RootForTest
      ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
  }

  private fun texts(activity: MainActivity) =
    nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

  /**
   * Clicks the first node whose merged texts contain the label, using the SemanticsNode overload
   * of texts below; the !! fails if that node has no click action.
   */
  private fun click(activity: MainActivity, label: String) =
    nodes(activity).first { label in texts(it) }.config[SemanticsActions.OnClick].action!!.invoke()

  private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

  /** Also the README's start command: prints what the screen shows and saves a screenshot. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun startShowsHomeWithTheSessionState() {
    val activity = shown()
    waitFor { texts(activity).any { it.startsWith("Signed in: ") } && "Start listening" in texts(activity) }
    assertEquals("Home", texts(activity).first())
    // The layout from setup gives the decor its size; the NATIVE graphics mode on this test lets
    // draw render real pixels into the bitmap.
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Main screen: " + texts(activity).joinToString(" | ") + "\nScreenshot: target/main-screen.png")
  }

  @Test
  fun deepLinksOpenHomeOrSettingsAndTheirPendingTarget() {
    // Both link schemes must lead to the same settings screen.
    for (link in listOf("eazo://settings", "eazo-social-agent://settings")) {
      val settings = shown(intent(link))
      waitFor { "Allow notifications" in texts(settings) }
    }
    assertEquals("Home", texts(shown(intent("eazo://home"))).first())
    val mini = shown(intent("https://apps.example/m/app_1"))
    assertTrue("Open https://apps.example/m/app_1" in texts(mini))
    val recording = shown(intent("eazo-recording:rec-1", "ai.zalnevio.portal.OPEN_RECORDING"))
    assertTrue("Recording rec-1" in texts(recording))
  }

  @Test
  fun linksThatArriveComeInFrontAndWhatIsOpenSurvivesRecreation() {
    // One activity receives each link through newIntent, and each new link replaces what is shown;
    // after recreate the last mini app (app_2) must still be open.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent("https://apps.example/m/app_1")).setup()
    waitFor { "Open https://apps.example/m/app_1" in texts(controller.get()) }
    controller.newIntent(intent("eazo://settings"))
    waitFor { "Allow notifications" in texts(controller.get()) }
    controller.newIntent(intent("eazo-recording:rec-1", "ai.zalnevio.portal.OPEN_RECORDING"))
    waitFor { "Recording rec-1" in texts(controller.get()) }
    controller.newIntent(intent("https://apps.example/m/app_2"))
    waitFor { "Open https://apps.example/m/app_2" in texts(controller.get()) }
    controller.recreate()
    waitFor { "Open https://apps.example/m/app_2" in texts(controller.get()) }
  }

  private fun pending(uri: String, action: String = Intent.ACTION_VIEW): List<Any?> {
    // Only create() runs, so the values read are the ones set from the intent before any screen
    // consumes them. The list order is mini app, public invite, deep link, listening.
    val a = Robolectric.buildActivity(MainActivity::class.java, intent(uri, action)).create().get()
    return listOf(a.pendingMiniApp.value, a.pendingPublicInvite.value, a.pendingDeepLink.value, a.pendingListening.value)
  }

  @Test
  fun linkRules() {
    assertEquals(listOf(null, null, DeepLinkTarget.HOME, null), pending("eazo-social-agent://home"))
    // Accepted invite links carry one https url query parameter whose path starts with i, f or
    // open-invite; the encoded url comes back decoded as the public invite.
    for (path in listOf("i", "f", "open-invite")) {
      val url = "https://host/$path/x"
      assertEquals(listOf(null, url, null, null), pending("eazo://invite?url=" + Uri.encode(url)))
    }
    assertEquals(listOf("https://h/m/a-b_9", null, null, null), pending("https://h/m/a-b_9"))
    assertEquals(listOf(null, null, null, "r_1"), pending("eazo-recording:r_1", "ai.zalnevio.portal.OPEN_RECORDING"))
    val nothing = listOf(null, null, null, null)
    // Each case is rejected for one reason: a path after invite, a fragment, an extra parameter,
    // an http url, another path, a dot in the mini-app id, http, a path other than /m/, or an
    // unknown host. Passing the link as the message makes a failure name its case.
    for (bad in listOf(
      "eazo://invite/x?url=https%3A%2F%2Fhost%2Fi%2Fx", "eazo://invite?url=https%3A%2F%2Fhost%2Fi%2Fx#f",
      "eazo://invite?url=https%3A%2F%2Fhost%2Fi%2Fx&b=1", "eazo://invite?url=http%3A%2F%2Fhost%2Fi%2Fx",
      "eazo://invite?url=https%3A%2F%2Fhost%2Fx%2Fx", "https://h/m/a.b", "http://h/m/a", "https://h/n/a",
      "eazo://other",
    )) assertEquals(bad, nothing, pending(bad))
    assertEquals(nothing, pending("eazo-recording:a.b", "ai.zalnevio.portal.OPEN_RECORDING"))
  }

  @Test
  fun pendingLinksSurviveRecreation() {
    // The invite comes from the intent, and the other three targets are set by hand after create.
    // The second activity gets a plain intent with no data, so all four values there must come
    // from the saved bundle.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent("eazo://invite?url=https%3A%2F%2Fh%2Fi%2Fx")).create()
    controller.get().pendingDeepLink.value = DeepLinkTarget.SETTINGS
    controller.get().pendingMiniApp.value = "https://h/m/a"
    controller.get().pendingListening.value = "r1"
    val state = Bundle()
    controller.saveInstanceState(state)
    val again = Robolectric.buildActivity(MainActivity::class.java, intent()).create(state).get()
    assertEquals("https://h/m/a", again.pendingMiniApp.value)
    assertEquals("https://h/i/x", again.pendingPublicInvite.value)
    assertEquals(DeepLinkTarget.SETTINGS, again.pendingDeepLink.value)
    assertEquals("r1", again.pendingListening.value)
  }

  @Test
  fun aNotificationTapOpensThePayloadOnce() {
    // The payload extra carries JSON with title and body; the screen shows them joined, and the
    // extra is removed so the same intent does not open it twice.
    val tap = intent().putExtra(MainActivity.EXTRA_PAYLOAD, """{"title":"Hi","body":"there","data":{}}""")
    val activity = shown(tap)
    waitFor { "Notification: Hi there" in texts(activity) }
    assertFalse(activity.intent.hasExtra(MainActivity.EXTRA_PAYLOAD))
    // Extras marked by google.message_id are shown as a JSON object of the remaining data, here
    // only kind, without from or the message id.
    val fcm = intent().putExtra("google.message_id", "m1").putExtra("from", "x").putExtra("kind", "dm")
    val second = shown(fcm)
    waitFor { """Notification: {"kind":"dm"}""" in texts(second) }
    assertFalse(second.intent.hasExtra("google.message_id"))
  }

  @Test
  fun startAndStopKeepTheForegroundStateAndResumeResendsTheToken() {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent()).setup()
    // setup() has started the activity, so the app counts as in the foreground.
    assertEquals(true, app.isForeground.value)
    val core = (app.agentState.value as AgentSession).runtimeState.core
    waitFor { core.account.value != null }
    val before = core.account.value!!.revision
    // commit() writes the token synchronously, so the resume that follows finds "t9" remembered
    // and sends it.
    app.getSharedPreferences("push-token", Context.MODE_PRIVATE).edit().putString("token", "t9").commit()
    controller.pause().resume()
    // The token goes out in the background: let the server take it before the start's sync reads.
    waitFor { JSONObject(URL("http://localhost:8787/v1/account").readText()).getLong("revision") > before }
    // Stopping clears the foreground flag; starting again triggers the sync whose read must show
    // the raised revision.
    controller.pause().stop()
    assertEquals(false, app.isForeground.value)
    controller.start()
    waitFor { core.account.value!!.revision > before }
  }

  @Test
  fun finishingARecoverableRecordingAsksToPresentIt() {
    val session = app.agentState.value as AgentSession
    waitFor { session.signedIn != null }
    // A recording of 2 seconds in the listening session makes the screen offer to finish it.
    session.signedIn!!.services.listeningSession.update { RecordingState("r1", durationSeconds = 2.0) }
    val activity = shown()
    waitFor { "Finish recording" in texts(activity) }
    click(activity, "Finish recording")
    // The click starts a service rather than an activity, and the shadow application records it
    // with its action and extras.
    val sent = shadowOf(app).nextStartedService
    assertEquals("finish-listening", sent.action)
    assertTrue(sent.getBooleanExtra("present-recovery", false))
  }

  @Test
  fun refusedNotificationPermissionOpensTheNotificationSettings() {
    val activity = shown(intent("eazo://settings"))
    waitFor { "Allow notifications" in texts(activity) }
    click(activity, "Allow notifications")
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    // Answering the permission request with a denial makes the activity open the system's
    // notification settings for the app.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun framesOverBudgetInMoreThanHalfOfAFullRingDropTheGlass() {
    val prefs = app.getSharedPreferences("eazo-glass", Context.MODE_PRIVATE)
    val window = shown().window
    // Each run uses a fresh 90-slot ring, index and monitor with a 16 ms budget, so the two runs
    // share no counts. The first `over` frames take 20 ms and the rest take 10 ms; the frames are
    // fed to the monitor directly.
    fun run(over: Int): Boolean {
      GlassBudget.overBudget.value = false
      val monitor = FrameBudgetMonitor(LongArray(90), Ref.IntRef(), 16_000_000, prefs)
      window.addOnFrameMetricsAvailableListener(monitor, Handler(Looper.getMainLooper()))
      repeat(90) { i ->
        val ns = if (i < over) 20_000_000L else 10_000_000L
        monitor.onFrameMetricsAvailable(window, FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, ns).build(), 0)
      }
      return GlassBudget.overBudget.value
    }
    // 45 of 90 frames over budget is exactly half and keeps the glass, and nothing is written to
    // prefs; 46 is more than half and drops it.
    assertFalse(run(45))
    assertNull(prefs.all["glass-over-budget-version"])
    assertTrue(run(46))
    assertEquals(1797016634L, prefs.getLong("glass-over-budget-version", -1))
    GlassBudget.overBudget.value = false
    // The flag is cleared by hand, so only the value the monitor stored in prefs can set it again
    // when the activity starts.
    shown()
    assertTrue("a later start reads it", GlassBudget.overBudget.value)
  }
}

package unnamed

import android.content.SharedPreferences
import android.os.Build
import android.view.FrameMetrics
import android.view.Window
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

/** The in-app places a deep link can open. */
enum class DeepLinkTarget { HOME, SETTINGS }

object MiniAppLinks {
  private val ID = Regex("[a-zA-Z0-9_-]{1,128}")

  /** The mini app id of an https link whose path is /m/<id>, else null. */
  @JvmStatic
  fun parse(link: String): String? {
    val uri = android.net.Uri.parse(link)
    if (uri.scheme != "https" || uri.host.isNullOrEmpty()) return null
    val id = uri.encodedPath?.removePrefix("/m/")?.takeIf { it != uri.encodedPath } ?: return null
    return id.takeIf { ID.matches(it) }
  }
}

/** Whether frames ran over budget, so the screen drops its glass effect. */
object GlassBudget {
  @JvmField
  val overBudget: MutableState<Boolean> = mutableStateOf(false)

  /** The number stored once the budget was found exceeded; MainActivity checks for it. */
  const val VERSION = 1797016634L
}

/**
 * Keeps the last [ring].size frame times; once the ring is full and more than half of it ran over
 * [budgetNs], marks the glass effect over budget and remembers that in [prefs].
 */
class FrameBudgetMonitor(
  private val ring: LongArray,
  private val index: Ref.IntRef,
  private val budgetNs: Long,
  private val prefs: SharedPreferences,
) : Window.OnFrameMetricsAvailableListener {
  override fun onFrameMetricsAvailable(window: Window, metrics: FrameMetrics, dropCount: Int) {
    ring[index.element % ring.size] = metrics.getMetric(FrameMetrics.TOTAL_DURATION)
    index.element++
    if (index.element < ring.size || ring.count { it > budgetNs } * 2 <= ring.size) return
    GlassBudget.overBudget.value = true
    prefs.edit().putLong("glass-over-budget-version", GlassBudget.VERSION).apply()
    window.removeOnFrameMetricsAvailableListener(this)
  }
}

object WindowSetup29 {
  /** Transparent navigation bar without the system's contrast scrim (API 29+). */
  @JvmStatic
  fun apply(window: Window) {
    if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
  }
}

/** The screen's view model; one session view model per core. */
class MainViewModel : ViewModel() {
  private var session: SessionViewModel? = null

  fun sessionFor(core: AgentCore): SessionViewModel =
    session?.takeIf { it.core === core } ?: SessionViewModel(core).also { session = it }
}

/** What the session shows: the notification payload opened last. */
class SessionViewModel(val core: AgentCore) : ViewModel() {
  val opened = MutableStateFlow<String?>(null)
}

/** Opens a notification payload in the session view. */
class PayloadJob(private val session: SessionViewModel, private val payload: String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    session.opened.value = payload
  }
}

package unnamed

import ai.zalnevio.socialagent.AgentApplication
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** What the app knows of its session; [signedIn] is null until the core has an account. */
open class AppState {
  @JvmField
  @Volatile
  var signedIn: SignedInState? = null
}

/** The session published in AgentApplication.agentState. */
class AgentSession(@JvmField val runtimeState: RuntimeState, @JvmField val tokenSync: PushTokenSync) : AppState()

class SignedInState(@JvmField val account: Account, @JvmField val services: ServiceContainer)

/** The services of one signed-in account. */
class ServiceContainer(app: AgentApplication, core: AgentCore, accountId: String) {
  @JvmField
  val listeningSession = ListeningSession(app, core, accountId)
}

/** Keeps AppState.signedIn in step with the core's account. */
class SessionManager(app: AgentApplication, core: AgentCore, scope: CoroutineScope) {
  /** AppState.signedIn as it is set, for the screen to follow. */
  val signedIn = MutableStateFlow<SignedInState?>(null)

  init {
    scope.launch {
      core.account.collect { account ->
        val state = app.agentState.value as? AppState ?: return@collect
        val current = state.signedIn
        state.signedIn = when {
          account == null -> null
          // A new revision of the same account keeps its services.
          current != null && current.account.accountId == account.accountId -> SignedInState(account, current.services)
          else -> SignedInState(account, ServiceContainer(app, core, account.accountId))
        }
        signedIn.value = state.signedIn
      }
    }
  }
}

/** Remembers the push token and sends it to the server. */
class PushTokenSync(private val app: AgentApplication, private val core: AgentCore) {
  private val prefs = app.getSharedPreferences("push-token", Context.MODE_PRIVATE)

  /** Sends [token], or the remembered one again when null; nothing when none is remembered. */
  fun updateToken(token: String?): Job? {
    if (token != null) prefs.edit().putString("token", token).apply()
    val send = token ?: prefs.getString("token", null) ?: return null
    return app.appScope.launch(Dispatchers.IO) { core.registerPushToken(send) }
  }
}

/** At start: signs the core in and sends the push token again. */
class StartupJob(private val app: AgentApplication) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val session = app.agentState.value as? AgentSession ?: return
    session.runtimeState.core.signIn()
    session.tokenSync.updateToken(null)
  }
}

/** Account sync on each start of the screen; enabled once the runtime exists. */
class AppSync(app: AgentApplication) {
  @JvmField
  val enabled: Boolean = app.runtime != null

  @JvmField
  val scope: CoroutineScope = app.appScope

  val core: AgentCore? = app.runtime?.state?.value?.core
}

class AppSyncFactory(private val app: AgentApplication) : () -> AppSync {
  override fun invoke() = AppSync(app)
}

/** Re-syncs the account. */
class SyncJob(private val sync: AppSync) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    sync.core?.sync()
  }
}

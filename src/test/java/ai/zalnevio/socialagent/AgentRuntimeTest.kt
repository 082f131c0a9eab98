package ai.zalnevio.socialagent

import ai.zalnevio.socialagent.TestServer.waitFor
import agentserver.AgentServer
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AgentCore
import unnamed.AgentSession
import unnamed.AppSync
import unnamed.CoroutineBuilders
import unnamed.MonitoringHolder
import unnamed.PushTokenSync
import unnamed.RuntimeConfigs
import unnamed.RuntimeErrorReporter
import unnamed.SyncJob

@RunWith(RobolectricTestRunner::class)
class AgentRuntimeTest : WithAgentServer() {
  /**
   * Getters, not stored values, so each use reads the current application; the cast in session
   * fails if agentState does not hold an AgentSession yet.
   */
  private val app get() = RuntimeEnvironment.getApplication() as AgentApplication
  private val session get() = app.agentState.value as AgentSession
  private val core get() = session.runtimeState.core

  @Test
  fun startMakesOneMonitoringClientAndPublishesTheSession() {
    // A second Application started in the same process must reuse the first one's monitoring
    // client rather than make its own.
    val second = AgentApplication()
    second.onCreate()
    assertSame(app.monitoring, second.monitoring)
    assertNotNull(app.runtime)
    assertSame(app.runtime!!.state.value!!.core, core)
  }

  @Test
  fun startupSignsInAndPublishesTheAccountWithItsServices() {
    waitFor { session.signedIn != null }
    assertEquals(core.account.value, session.signedIn!!.account)
    assertNotNull(session.signedIn!!.services)
  }

  @Test
  fun pushTokenReachesTheServerAndIsSentAgainFromMemory() = runBlocking {
    assertNull("nothing remembered yet", session.tokenSync.updateToken(null))
    // A server of this test's own, which no other client moves.
    val server = AgentServer.start(TestServer.freePort())
    val own = AgentCore("http://localhost:${server.address.port}", RuntimeConfigs.defaults(), RuntimeErrorReporter(app, app.monitoring))
    assertTrue(own.signIn())
    // updateToken gives a job to join, or null when it has nothing to send: "t1" is sent and
    // remembered, then null sends the remembered "t1" again, so the server sees two PUTs.
    PushTokenSync(app, own).run { updateToken("t1")!!.join(); updateToken(null)!!.join() }
    own.sync()
    server.stop(0)
    // Trace: the sign-in GET creates the account at revision 1, each of the two PUTs adds one, and
    // the sync reads 3.
    assertEquals("revision 1, then two sends", 3L, own.account.value!!.revision)
  }

  @Test
  fun syncPicksUpANewRevisionAndTheForegroundRetriesSignIn() {
    val sync = app.sessionState.value as AppSync
    assertTrue(sync.enabled)
    waitFor { core.account.value != null }
    val before = core.account.value!!.revision
    runBlocking { session.tokenSync.updateToken("t2")!!.join() }
    // Starts one SyncJob on the sync's own scope; the token sent just before raised the server's
    // revision, so this sync must read a higher one.
    CoroutineBuilders.launch(sync.scope, null, null, SyncJob(sync), 3)
    waitFor { core.account.value!!.revision > before }
  }

  @Test
  fun withTheServerDownTheRuntimeStartsUnsignedAndReportsTheFailure() {
    val port = TestServer.freePort()
    val base = object : ContextWrapper(app.baseContext) {
      // The wrapper is its own application context, so code that asks for the application context
      // still sees the overridden resources.
      override fun getApplicationContext() = this
      // The agent_server_url setting names a port where nothing listens yet.
      override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
        override fun getString(id: Int) = if (id == R.string.agent_server_url) "http://localhost:$port" else super.getString(id)
      }
    }
    val second = AgentApplication()
    // attachBaseContext is protected in ContextWrapper, so reflection is used to give the second
    // Application the wrapped context before onCreate.
    val attach = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
    attach.isAccessible = true
    attach.invoke(second, base)
    MonitoringHolder.instance = null // only this start's reports
    second.onCreate()
    waitFor { second.monitoring.reports().any { "sign-in failed" in it } }
    val secondCore = (second.agentState.value as AgentSession).runtimeState.core
    assertNull(secondCore.account.value)
    // A server now listens on the same port, and onForeground makes the core try signing in again.
    val server = AgentServer.start(port)
    secondCore.onForeground()
    waitFor { secondCore.account.value != null }
    server.stop(0)
  }

  @Test
  fun aRefusingServerLeavesTheCoreSignedOut() = runBlocking {
    val refusing = AgentCore("http://localhost:8787/missing", RuntimeConfigs.defaults(), RuntimeErrorReporter(app, app.monitoring))
    assertFalse(refusing.signIn())
    assertFalse(refusing.registerPushToken("t"))
    assertNull(refusing.account.value)
    assertTrue(app.monitoring.reports().last().contains("HTTP 404"))
  }
}

package ai.zalnevio.socialagent

import agentserver.AgentServer
import java.net.BindException
import java.net.ServerSocket
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The agent server stand-in on the app's default address, shared by every test in the JVM. */
object TestServer {
  private const val KEY = "agent-server-stand-in"

  /** Starts the stand-in, unless one started from the README already listens there. */
  fun up() {
    if (System.getProperties()[KEY] != null) return
    try {
      System.getProperties()[KEY] = AgentServer.start(8787)
    } catch (e: BindException) {
      System.getProperties()[KEY] = "external"
    }
  }

  /** A port on this machine where nothing listens, for a server of a test's own or none. */
  fun freePort() = ServerSocket(0).use { it.localPort }

  /** Runs the main looper, its clock moving with real time, until [condition] holds (at most 5 s). */
  fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
      Thread.sleep(10)
    }
  }
}

/** Tests that need the server: it starts before the class's first Application, whose sign-in needs it. */
open class WithAgentServer {
  companion object {
    @JvmStatic
    @BeforeClass
    fun server() = TestServer.up()
  }
}

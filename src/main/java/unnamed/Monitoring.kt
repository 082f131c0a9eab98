/*
 * Stand-in for the monitoring service's client: it logs each report and keeps the last ones in
 * memory instead of sending them anywhere.
 */
package unnamed

import ai.zalnevio.socialagent.AgentApplication
import android.util.Log

/** Settings of the monitoring client. */
class MonitoringConfig(val tag: String = "AgentMonitoring")

/** How many reports the client keeps. */
class MonitoringSetup(val keptReports: Int)

/** The process-wide monitoring client. */
class Monitoring(private val config: MonitoringConfig, private val setup: MonitoringSetup) {
  private val recent = ArrayDeque<String>()

  @Synchronized
  fun report(message: String, error: Throwable?) {
    Log.w(config.tag, message, error)
    recent.addLast(if (error == null) message else "$message: $error")
    while (recent.size > setup.keptReports) recent.removeFirst()
  }

  @Synchronized
  fun reports(): List<String> = recent.toList()
}

/** Makes the client; its one instance in [MonitoringHolder] is also the lock it is made under. */
class MonitoringFactory {
  companion object {
    @JvmStatic
    fun create(config: MonitoringConfig, setup: MonitoringSetup) = Monitoring(config, setup)
  }
}

/** The process-wide monitoring client, made once under [lock]. */
object MonitoringHolder {
  @JvmField
  val lock = MonitoringFactory()

  @JvmField
  var instance: Monitoring? = null
}

/** Sends the agent runtime's failures to monitoring. */
class RuntimeErrorReporter(private val app: AgentApplication, private val monitoring: Monitoring) {
  fun report(what: String, error: Throwable) =
    monitoring.report("${app.packageName}: $what failed", error)
}

// The start: plays the Expo host under Robolectric, calling the module's functions by name as JavaScript would.
package example

import android.app.AppOpsManager
import android.app.Application
import android.net.INetworkStatsService
import android.os.Process
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import netstats.NetworkStatsService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Parses a local date-time such as "2026-03-28T15:00" in whatever default zone the JVM has at call
 * time, so a test must set its zone before calling this.
 */
fun localMillis(time: String) = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Sets the GET_USAGE_STATS app-op mode for this app's uid and package in Robolectric's
 * AppOpsManager shadow, which is the switch the usage-access tests flip.
 */
fun setUsageAccess(application: Application, mode: Int) = shadowOf(application.getSystemService(AppOpsManager::class.java))
  .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.packageName, mode)

/**
 * Registers the fake service as the "netstats" binder, then builds the first class listed under
 * android.modules in expo-module.config.json by reflection (it needs a no-argument constructor)
 * and sets its lateinit appContext before any definition is read.
 */
fun loadModule(application: Application, service: NetworkStatsService): Module {
  ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, service)
  val name = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")[0]
  return (Class.forName("$name").getDeclaredConstructor().newInstance() as Module).apply { appContext = AppContext(application) }
}

@RunWith(RobolectricTestRunner::class)
class DataUsageExample {
  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    val service = NetworkStatsService()
    // Each line is "time,received,transmitted" with a local ISO time; a line with fewer than three
    // fields fails the destructuring.
    File("example/usage.csv").forEachLine { line ->
      val (time, received, transmitted) = line.split(',')
      service.record(localMillis(time), received.toLong(), transmitted.toLong())
    }
    val definition = loadModule(application, service).definition()
    // The "mode" system property overrides the app-op mode, MODE_ALLOWED when absent; a
    // non-numeric value throws.
    setUsageAccess(application, System.getProperty("mode")?.toInt() ?: AppOpsManager.MODE_ALLOWED)
    // Turns the "from" or "to" property, a date, into local midnight millis as a Double, the type
    // the two-argument AsyncFunction casts to.
    fun midnight(date: String) = localMillis(System.getProperty(date) + "T00:00").toDouble()
    println(definition.name)
    println("isUsageAccessGranted: " + definition.call("isUsageAccessGranted"))
    // Prints the action of any activity requestPermissions started, or null when none was.
    println("requestPermissions: " + definition.call("requestPermissions") + " " + shadowOf(application).nextStartedActivity?.action)
    println("getDailyNetworkStats: " + definition.call("getDailyNetworkStats", midnight("from"), midnight("to")))
  }
}

/*
 * Checks the module's three JavaScript functions through the stub host: each test flips the
 * usage-stats app-op or the netstats service availability, calls a function by name and asserts
 * the value or rejection left in the returned Promise. Since application, service and definition
 * are instance fields, JUnit builds a fresh set for every test, so samples recorded in one test
 * never reach another.
 */
package expo.modules.uswitchmobileappexpodatausage

import android.app.AppOpsManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import example.loadModule
import example.localMillis
import example.setUsageAccess
import java.util.Locale
import java.util.TimeZone
import netstats.NetworkStatsService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UswitchMobileAppExpoDataUsageModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val service = NetworkStatsService()
  private val definition = loadModule(application, service).definition()

  @Test
  fun requestPermissionsOpensUsageAccessSettingsOnlyWhenNotGranted() {
    setUsageAccess(application, AppOpsManager.MODE_IGNORED)
    assertEquals(false, definition.call("requestPermissions").value)
    val intent = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
    // bit is checked alone.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    setUsageAccess(application, AppOpsManager.MODE_ALLOWED)
    assertEquals(true, definition.call("requestPermissions").value)
    // Null here means the granted call opened no settings screen.
    assertEquals(null, shadowOf(application).nextStartedActivity)
  }

  @Test
  fun isUsageAccessGrantedOnlyWhenAllowed() {
    setUsageAccess(application, AppOpsManager.MODE_ALLOWED)
    assertEquals(true, definition.call("isUsageAccessGranted").value)
    setUsageAccess(application, AppOpsManager.MODE_DEFAULT)
    // Only MODE_ALLOWED counts as granted; MODE_DEFAULT reads as false.
    assertEquals(false, definition.call("isUsageAccessGranted").value)
  }

  @Test
  fun getDailyNetworkStatsSumsEachLocalDayAcrossAClockChange() {
    val zone = TimeZone.getDefault()
    // Europe/London moves its clocks forward on 2026-03-29, so that day is 23 hours long.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
    // With an Arabic default locale the expected keys still use the digits written below.
    Locale.setDefault(Locale("ar"))
    listOf("03-27T23:59", "03-28T00:00", "03-28T23:59", "03-29T00:30", "03-29T12:00", "03-30T00:30", "03-30T23:59", "03-31T00:00")
      .forEachIndexed { i, time -> service.record(localMillis("2026-$time"), 100L shl i, 1L shl i) }
    // The range starts and ends mid-day yet whole days come back. Sample i carries 100 shl i
    // received and 1 shl i sent, so day 28 gets samples 1 and 2 (200+400=600), day 29 samples 3
    // and 4 (2400), and day 30 samples 5 and 6 (9600). The 27T23:59 and 31T00:00 samples fall
    // outside, so each day includes its own midnight and excludes the next.
    val days = definition.call("getDailyNetworkStats", localMillis("2026-03-28T15:00").toDouble(), localMillis("2026-03-30T09:00").toDouble())
    TimeZone.setDefault(zone)
    fun day(received: Double, transmitted: Double) = mapOf("receivedBytes" to received, "transmittedBytes" to transmitted)
    assertEquals(mapOf("2026-03-28" to day(600.0, 6.0), "2026-03-29" to day(2400.0, 24.0), "2026-03-30" to day(9600.0, 96.0)), days.value)
  }

  @Test
  fun getDailyNetworkStatsRejectsWithoutTheServiceAndBelowAndroidO() {
    ShadowServiceManager.setServiceAvailability("netstats", false)
    assertEquals("ERR_NETWORK_STATS: Failed to get network stats.", definition.call("getDailyNetworkStats", 0.0, 0.0).rejection)
    ShadowServiceManager.setServiceAvailability("netstats", true)
    // N_MR1 is API 25, below O.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
    assertEquals("ERR_ANDROID_VERSION", definition.call("getDailyNetworkStats", 0.0, 0.0).rejection?.substringBefore(':'))
  }
}

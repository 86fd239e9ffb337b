/*
 * Exposes an Expo module that lets JavaScript check and request usage access for this app and read
 * its mobile data usage per calendar day. Both permission functions rely on the same app-op check,
 * and requestPermissions opens the system settings screen when access is missing.
 * getDailyNetworkStats walks local-time days from start to end, runs one summary query per day and
 * sums the bucket bytes into a map keyed by date string.
 */
package expo.modules.uswitchmobileappexpodatausage

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class UswitchMobileAppExpoDataUsageModule : Module() {

  /**
   * Resolved on every access and throws IllegalStateException when no React context is attached;
   * only getDailyNetworkStats turns that into a promise rejection through its catch.
   */
  private val context: Context
    get() = checkNotNull(appContext.reactContext) { "No ReactContext available" }

  override fun definition() = ModuleDefinition {
    Name("UswitchMobileAppExpoDataUsage")

    AsyncFunction("requestPermissions") { promise: Promise ->
      if (!isUsageAccessGranted(context)) {
        openUsageAccessSettings(context)
        // Resolves right after launching settings without waiting for the user, so false only
        // means access was missing at call time and the caller must check again later.
        promise.resolve(false)
      } else {
        promise.resolve(true)
      }
    }

    AsyncFunction("isUsageAccessGranted") { promise: Promise ->
      promise.resolve(isUsageAccessGranted(context))
    }

    AsyncFunction("getDailyNetworkStats") { startDate: Double, endDate: Double, promise: Promise ->
      try {
        val networkStatsManager =
          context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager

        // JavaScript passes epoch milliseconds as Double, and toLong drops any fraction.
        val start = startDate.toLong()
        val end = endDate.toLong()

        val dailyStats = HashMap<String, MutableMap<String, Long>>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Both bounds snap to local midnight, so the end day is covered in full: start 10:00 on
          // the 1st and end 09:00 on the 3rd query the 1st, 2nd and 3rd.
          val startDateTime = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()
          val endDateTime = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()

          var currentStartDateTime = startDateTime

          while (!currentStartDateTime.isAfter(endDateTime)) {
            // The next midnight comes from the LocalDate, not from adding 24 hours, so a day that
            // crosses a daylight-saving change still ends at midnight.
            val currentEndDateTime = currentStartDateTime.atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

            val networkStats = networkStatsManager.querySummary(
              ConnectivityManager.TYPE_MOBILE,
              null,
              currentStartDateTime.toEpochMilli(),
              currentEndDateTime.toEpochMilli() - 1 // Subtract 1 millisecond to ensure we don't capture the next day
            )

            val bucket = NetworkStats.Bucket()
            while (networkStats.hasNextBucket()) {
              networkStats.getNextBucket(bucket)
              // Buckets are keyed by their end time in the default zone, and merge adds each
              // bucket's bytes into that day's running totals.
              val date = getDateFromMillis(bucket.endTimeStamp)
              dailyStats.computeIfAbsent(date) { HashMap<String, Long>() }
              dailyStats[date]?.merge(
                "receivedBytes",
                bucket.rxBytes
              ) { a, b -> a + b }
              dailyStats[date]?.merge(
                "transmittedBytes",
                bucket.txBytes
              ) { a, b -> a + b }
            }
            // Frees this day's stats object before the next query is made.
            networkStats.close()

            currentStartDateTime = currentEndDateTime
          }

          // Totals are converted to Double for the bridge, and values above 2^53 lose precision.
          val result = dailyStats.mapValues { (_, value) ->
            mapOf(
              "receivedBytes" to value.getOrDefault("receivedBytes", 0L).toDouble(),
              "transmittedBytes" to value.getOrDefault("transmittedBytes", 0L).toDouble()
            )
          }
          promise.resolve(result)
        } else {
          promise.reject(
            "ERR_ANDROID_VERSION",
            "Network stats retrieval is only supported on Android Oreo (API 26) and above.",
            null
          )
        }
      } catch (e: Exception) {
        promise.reject("ERR_NETWORK_STATS", "Failed to get network stats.", e)
      }
    }
  }
 
  private fun getDateFromMillis(millis: Long): String {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = millis
    // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
    // threads, and Locale.US keeps the digits ASCII.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    return dateFormat.format(calendar.time)
  }

  private fun isUsageAccessGranted(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode = appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Process.myUid(),
      context.packageName
    )
    // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as not granted.
    return mode == AppOpsManager.MODE_ALLOWED
  }

  private fun openUsageAccessSettings(context: Context) {
    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    // This flag is required because the activity is started from a context that is not an
    // Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }
}

// Stand-in for the phone's network statistics service, missing under Robolectric.
package netstats

import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate

class NetworkStatsService : INetworkStatsService.Default() {
  private val samples = ArrayList<LongArray>()

  fun record(time: Long, receivedBytes: Long, transmittedBytes: Long) {
    samples.add(longArrayOf(time, receivedBytes, transmittedBytes))
  }

  override fun openSessionForUsageStats(flags: Int, callingPackage: String?) = object : INetworkStatsSession.Default() {
    override fun getSummaryForAllUid(template: NetworkTemplate?, start: Long, end: Long, includeTags: Boolean): NetworkStats {
      // Ignores the template, unlike the real service, and sums every sample with start <= time <=
      // end.
      val window = samples.filter { it[0] in start..end }
      return NetworkStats(end, 1).insertEntry(null, window.sumOf { it[1] }, 0, window.sumOf { it[2] }, 0)
    }
  }
}

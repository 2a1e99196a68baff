package ai.zhen.data

import ai.zhen.data.remote.MonitorNotificationsResponse
import ai.zhen.data.remote.MonitorSubscriptionDto

/** The company-monitor calls: the watchlist, its notifications inbox and a manual scan. */
interface MonitorGateway {
    suspend fun listCompanyWatches(): List<MonitorSubscriptionDto>
    suspend fun addCompanyWatch(company: String): WatchResult
    /** True when the watch is gone, also when it was already gone. */
    suspend fun removeCompanyWatch(id: String): Boolean
    suspend fun listMonitorNotifications(limit: Int = 50, unreadOnly: Boolean = false): MonitorNotificationsResponse
    /** Marks [ids] read, or all notifications when null; returns how many changed. */
    suspend fun markMonitorNotificationsRead(ids: List<String>? = null): Int
    suspend fun scanCompanyWatchesNow(): ScanResult
}

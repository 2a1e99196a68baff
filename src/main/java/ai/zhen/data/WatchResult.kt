package ai.zhen.data

import ai.zhen.data.remote.MonitorSubscriptionDto

/** Outcome of adding a company to the watchlist; errors carry the server's code and message. */
sealed interface WatchResult {
    data class Ok(val subscription: MonitorSubscriptionDto) : WatchResult
    data class Error(val code: String, val message: String) : WatchResult
}

package ai.zhen.ui.shell

import ai.zhen.domain.model.BillingInfo
import ai.zhen.domain.model.ThreadSummary

/**
 * Shell-wide state: the identity + recent threads, plus the credit balance
 * and the Monitor unread badge count.
 */
data class ShellState(
    val username: String = "",
    val recent: List<ThreadSummary> = emptyList(),
    val loading: Boolean = false,
    val billing: BillingInfo? = null,
    val monitorUnread: Int = 0,
)

package ai.zhen.ui.monitor

import ai.zhen.data.remote.MonitorNotificationDto
import ai.zhen.data.remote.MonitorSubscriptionDto

/**
 * 监控页的 UI 状态。
 */
data class MonitorUiState(
    val loading: Boolean = true,
    val tab: MonitorTab = MonitorTab.WATCHLIST,
    val subscriptions: List<MonitorSubscriptionDto> = emptyList(),
    val notifications: List<MonitorNotificationDto> = emptyList(),
    /** 跨 tab 的未读总数。 */
    val unread: Int = 0,
    val error: String? = null,
    /** 「添加主体」提交中。 */
    val adding: Boolean = false,
    val addError: String? = null,
    /** 「扫描全部」进行中。 */
    val scanning: Boolean = false,
    /** 一次性反馈文案。 */
    val banner: String? = null,
    /**
     * 添加监控成功时自增的信号。
     */
    val addedTick: Int = 0,
)

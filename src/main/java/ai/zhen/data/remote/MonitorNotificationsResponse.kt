package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** A page of monitor notifications and the total unread count. */
@Serializable
data class MonitorNotificationsResponse(
    val notifications: List<MonitorNotificationDto> = emptyList(),
    val unread: Int = 0,
)

package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** One monitor notification: the registry changes found for a watched company. */
@Serializable
data class MonitorNotificationDto(
    val id: String = "",
    val companyName: String = "",
    val changes: List<MonitorChangeDto> = emptyList(),
    val read: Boolean = false,
    val createdAt: String = "",
)

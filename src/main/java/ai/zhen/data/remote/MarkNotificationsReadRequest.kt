package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * Notifications read-marker request body.
 */
@Serializable
data class MarkNotificationsReadRequest(
    val ids: List<String>? = null
)

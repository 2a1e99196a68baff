/*
 * Serializable response holding an Int `updated`, which decodes as 0 when absent from the payload.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsReadResponse(
    val updated: Int = 0
)

/*
 * Heartbeat SseEvent with an optional sequence number, encoded under the "heartbeat" name in
 * polymorphic serialization.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("heartbeat")
data class HeartbeatEvent(
    override val seq: Long? = null,
    val timestamp: String = "",
) : SseEvent

/*
 * Carries a path and a change string as a serializable SseEvent, tagged "workspace.changed"; seq
 * is null when not supplied.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("workspace.changed")
@Serializable
data class WorkspaceChangedEvent(
    override val seq: Long? = null,
    val path: String,
    val change: String,
) : SseEvent

/*
 * Event announcing a change to a thread, optionally carrying its new title.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic SseEvent decoding selects this class by this serial name.
 */
@SerialName("thread.updated")
@Serializable
data class ThreadUpdatedEvent(
    override val seq: Long? = null,
    val threadId: String,
    val title: String? = null,
) : SseEvent

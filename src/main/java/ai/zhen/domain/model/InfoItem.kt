/*
 * Serializable item that carries one message; when encoded as an Item, its "kind" value is "info".
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("info")
data class InfoItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val message: String,
) : Item

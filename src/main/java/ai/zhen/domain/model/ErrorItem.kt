package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded as Item polymorphically, "error" is its "kind" discriminator value.
 */
@Serializable
@SerialName("error")
data class ErrorItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val code: String,
    val message: String,
) : Item

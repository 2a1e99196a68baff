/*
 * Sealed serializable item type; when encoded as Item, JSON names each subtype in a "kind" field,
 * and every subtype supplies these shared fields.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("kind")
sealed interface Item {
    val id: String
    val turnId: String
    val threadId: String
    val seq: Long
    val createdAt: String
}

/*
 * Holds one request for user input in a thread turn, carrying its prompt plus optional choices and
 * input type, as an Item.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "user_input_request" names this type when Item is serialized polymorphically; absent options or
 * inputType decode as null.
 */
@Serializable
@SerialName("user_input_request")
data class UserInputRequestItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val inputId: String,
    val prompt: String,
    val options: List<InputOption>? = null,
    val inputType: String? = null,
) : Item

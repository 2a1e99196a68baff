/*
 * Serializable payload pairing an actor id with a role string; both fields are required when
 * decoded.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AddEnterpriseMemberRequest(
    val actorId: String,
    val role: String
)

/*
 * Serializable record of one actor's enterprise membership; timestamps have defaults, so they may
 * be missing when decoding.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMemberDto(
    val enterpriseId: String,
    val actorId: String,
    val role: String,
    val status: String,
    val createdAt: String = "",
    val updatedAt: String = "",
)

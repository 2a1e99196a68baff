/*
 * Serializable payload with an optional role and status, each null when omitted.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateEnterpriseMemberRequest(
    val role: String? = null,
    val status: String? = null,
)

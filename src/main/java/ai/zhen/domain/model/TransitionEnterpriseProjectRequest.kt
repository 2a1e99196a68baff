/*
 * Carries a required status string and an optional note, which is null when omitted.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TransitionEnterpriseProjectRequest(
    val status: String,
    val note: String? = null,
)

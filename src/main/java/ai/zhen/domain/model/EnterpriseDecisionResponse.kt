/*
 * Serializable wrapper that nests one EnterpriseDecisionDto under the decision key.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseDecisionResponse(
    val decision: EnterpriseDecisionDto
)

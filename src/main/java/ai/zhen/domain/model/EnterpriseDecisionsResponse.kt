/*
 * Serializable list wrapper; a missing decisions field deserializes as an empty list.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseDecisionsResponse(
    val decisions: List<EnterpriseDecisionDto> = emptyList()
)

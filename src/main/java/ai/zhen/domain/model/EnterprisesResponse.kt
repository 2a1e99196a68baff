/*
 * Serializable holder for a list of enterprise memberships and an optional current enterprise id.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when either field is missing.
 */
@Serializable
data class EnterprisesResponse(
    val enterprises: List<EnterpriseMembershipDto> = emptyList(),
    val currentEnterpriseId: String? = null,
)

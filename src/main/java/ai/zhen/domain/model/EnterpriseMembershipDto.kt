/*
 * Serializable pairing of one enterprise with one member record; both fields lack defaults, so
 * each is required.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMembershipDto(
    val enterprise: EnterpriseDto,
    val membership: EnterpriseMemberDto
)

/*
 * Serializable holder for a list of enterprise members, which defaults to an empty list when the
 * field is absent.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMembersResponse(
    val members: List<EnterpriseMemberDto> = emptyList()
)

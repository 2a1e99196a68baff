/*
 * Serializable wrapper that nests one membership record under the member field.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMemberResponse(
    val member: EnterpriseMemberDto,
)

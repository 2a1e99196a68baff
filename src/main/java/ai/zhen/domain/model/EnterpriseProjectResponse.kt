/*
 * Wraps a single project under a project key for serialization.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseProjectResponse(
    val project: EnterpriseProjectDto,
)

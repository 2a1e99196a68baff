/*
 * Bundles one project and one status change into a single serializable object.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TransitionEnterpriseProjectResponse(
    val project: EnterpriseProjectDto,
    val change: EnterpriseProjectStatusChangeDto,
)

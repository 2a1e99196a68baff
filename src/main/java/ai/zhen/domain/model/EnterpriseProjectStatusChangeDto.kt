/*
 * Holds one status transition of an enterprise project, serializable through
 * kotlinx.serialization.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Only note has a default, so decoding without it gives null; all other fields are required.
 */
@Serializable
data class EnterpriseProjectStatusChangeDto(
    val id: String,
    val enterpriseId: String,
    val projectId: String,
    val fromStatus: String,
    val toStatus: String,
    val note: String? = null,
    val changedBy: String,
    val changedAt: String
)

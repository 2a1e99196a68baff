/*
 * Holds one plan item of an enterprise project as a serializable record, with horizon, status and
 * dates kept as plain strings.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding; the others may be omitted and become
 * null, zero or an empty string.
 */
@Serializable
data class EnterprisePlanItemDto(
    val id: String,
    val enterpriseId: String,
    val projectId: String,
    val horizon: String,
    val title: String,
    val owner: String? = null,
    val successCriteria: String? = null,
    val status: String,
    val dueAt: String? = null,
    val orderIndex: Int = 0,
    val updatedAt: String = "",
)

/*
 * Serializable request body for updating a plan item; every field is optional and defaults to null
 * when absent.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePlanItemRequest(
    val status: String? = null,
    val owner: String? = null,
    val title: String? = null,
    val successCriteria: String? = null,
    val dueAt: String? = null
)

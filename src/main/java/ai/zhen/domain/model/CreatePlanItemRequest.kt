/*
 * Serializable payload for creating a plan item: horizon and title are required, while owner,
 * successCriteria, dueAt and status default to null.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePlanItemRequest(
    val horizon: String,
    val title: String,
    val owner: String? = null,
    val successCriteria: String? = null,
    val dueAt: String? = null,
    val status: String? = null,
)

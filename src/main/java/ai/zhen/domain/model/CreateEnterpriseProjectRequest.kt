/*
 * Serializable payload for creating a project: title is required, while kind and objective default
 * to null.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateEnterpriseProjectRequest(
    val title: String,
    val kind: String? = null,
    val objective: String? = null,
)

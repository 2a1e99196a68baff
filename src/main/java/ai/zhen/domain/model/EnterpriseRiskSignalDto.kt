/*
 * Serializable risk-signal record; projectId and ref default to null, so input lacking them still
 * decodes.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRiskSignalDto(
    val kind: String,
    val severity: String,
    val title: String,
    val detail: String,
    val projectId: String? = null,
    val ref: String? = null,
)

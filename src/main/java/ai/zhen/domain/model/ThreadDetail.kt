/*
 * Timestamps and metadata have defaults, so JSON lacking them still decodes; id, kind, title and
 * status must be present.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ThreadDetail(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val createdAt: String = "",
    val updatedAt: String = "",
    val metadata: ThreadMetadata? = null,
)

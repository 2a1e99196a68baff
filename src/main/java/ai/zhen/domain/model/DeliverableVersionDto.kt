package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * 交付物的版本记录。
 */
@Serializable
data class DeliverableVersionDto(
    val id: String,
    val enterpriseId: String,
    val projectId: String,
    val threadId: String? = null,
    val path: String,
    val name: String,
    val version: Int,
    val sha256: String? = null,
    val evidenceIds: List<String> = emptyList(),
    val status: String,
    val createdAt: String = ""
)

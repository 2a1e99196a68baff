/*
 * Serializable record describing one thread by id, kind, title and status.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing turnCount, updatedAt or metadata fields take their defaults.
 */
@Serializable
data class ThreadSummary(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val turnCount: Int = 0,
    val updatedAt: String = "",
    val metadata: ThreadMetadata? = null,
)

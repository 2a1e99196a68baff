/*
 * Optional thread attributes that kotlinx.serialization can encode and decode.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input missing any key.
 */
@Serializable
data class ThreadMetadata(
    val workspaceRoot: String? = null,
    val tags: List<String>? = null,
    val planId: String? = null,
    val parentThreadId: String? = null,
    val projectId: String? = null
)

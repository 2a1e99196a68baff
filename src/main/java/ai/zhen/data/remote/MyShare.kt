/*
 * Serializable share tied to one turn by token; title, createdAt and revokedAt may be omitted.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MyShare(
    val token: String,
    val turnId: String,
    val title: String? = null,
    val createdAt: String = "",
    val revokedAt: String? = null,
)

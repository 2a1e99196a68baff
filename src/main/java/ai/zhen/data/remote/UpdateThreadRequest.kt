/*
 * Serializable thread-update body whose only field, title, is optional and defaults to null.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdateThreadRequest(
    val title: String? = null,
)

/*
 * Serializable body that holds only the text content for a steer request.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SteerRequest(
    val content: String,
)

/*
 * Serializable request carrying the single required company name for creating a watch.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateWatchRequest(
    val company: String
)

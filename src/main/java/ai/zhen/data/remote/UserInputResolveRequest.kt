/*
 * Wraps one string value in a class that kotlinx.serialization can encode and decode.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserInputResolveRequest(
    val value: String,
)

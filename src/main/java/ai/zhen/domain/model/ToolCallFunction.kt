/*
 * Holds a called function's name and its arguments as one unparsed string.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallFunction(
    val name: String,
    val arguments: String,
)

/*
 * Holds a serializable card: a required type string plus an optional title and JSON object data,
 * both defaulting to null.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolCard(
    val type: String,
    val title: String? = null,
    val data: JsonObject? = null
)

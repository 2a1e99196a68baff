/*
 * Serializable map card payload; every field has a default, so a payload with absent keys still
 * decodes.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class MapCardData(
    val query: String? = null,
    val center: MapCenter? = null,
    val mapImage: String? = null,
    val pois: List<MapPoi> = emptyList(),
)

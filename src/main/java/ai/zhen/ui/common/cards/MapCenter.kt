/*
 * Serializable map point as longitude then latitude; a missing coordinate decodes as 0.0.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class MapCenter(
    val lng: Double = 0.0,
    val lat: Double = 0.0,
)

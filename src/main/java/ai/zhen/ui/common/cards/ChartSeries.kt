/*
 * Declares a serializable named series of numeric chart values.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so decoding accepts input that omits them.
 */
@Serializable data class ChartSeries(
    val name: String = "",
    val values: List<Double> = emptyList(),
)

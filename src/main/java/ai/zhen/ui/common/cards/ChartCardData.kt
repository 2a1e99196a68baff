/*
 * Chart model in which omitted fields decode to kind "bar" and empty lists.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class ChartCardData(
    val kind: String = "bar",
    val labels: List<String> = emptyList(),
    val series: List<ChartSeries> = emptyList(),
)

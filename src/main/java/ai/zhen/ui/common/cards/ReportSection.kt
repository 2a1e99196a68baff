/*
 * Serializable section grouping claims under a heading; missing fields decode as empty values.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class ReportSection(
  val heading: String = "",
  val claims: List<ReportClaim> = emptyList(),
)

/*
 * Serializable claim record; missing fields decode to defaults, so status becomes "verified".
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class ReportClaim(
  val text: String = "",
  val status: String = "verified",
  val sources: List<ReportSource> = emptyList(),
)

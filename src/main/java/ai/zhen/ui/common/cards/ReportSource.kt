package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * Source reference shown with a report.
 */
@Serializable
data class ReportSource(
    val label: String = "",
    /** Optional locator within the source. */
    val ref: String? = null,
    val anchorStatus: String = "local",
    /** Optional URL for verifying the source. */
    val verifyUrl: String? = null,
)

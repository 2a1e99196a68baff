/*
 * Serializable wrapper around one scan summary; a missing summary field decodes as all-zero
 * counts.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MonitorScanResponse(
    val summary: MonitorScanSummaryDto = MonitorScanSummaryDto(),
)

/*
 * Serializable scan counters; any field absent from the payload decodes as zero.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MonitorScanSummaryDto(
    val scanned: Int = 0,
    val changed: Int = 0,
    val pushed: Int = 0,
    val failed: Int = 0,
)

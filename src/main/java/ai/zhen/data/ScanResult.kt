package ai.zhen.data

import ai.zhen.data.remote.MonitorScanSummaryDto

/** Outcome of scanning every watched company now. */
sealed interface ScanResult {
    data class Ok(val summary: MonitorScanSummaryDto) : ScanResult
    data class Error(val code: String, val message: String) : ScanResult
}

/*
 * Holds one enterprise's cash runway figures (balance, monthly flows, burn, runway, receivables,
 * payables and metric values) as an immutable serializable value that computes nothing itself.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Only enterpriseId has no default, so decoding requires it while every other field may be absent;
 * runwayDays defaults to null rather than zero.
 */
@Serializable
data class CashRunwaySnapshot(
    val enterpriseId: String,
    val projectId: String = "",
    val asOf: String = "",
    val cashBalance: Double = 0.0,
    val monthlyInflow: Double = 0.0,
    val monthlyOutflow: Double = 0.0,
    val netBurnPerMonth: Double = 0.0,
    val runwayDays: Double? = null,
    val runwayLabel: String = "",
    val receivableTotal: Double = 0.0,
    val payableTotal: Double = 0.0,
    val netCashPosition: Double = 0.0,
    val status: String = "unknown",
    val windowMonths: Int = 0,
    val accountCount: Int = 0,
    val entryCount: Int = 0,
    val metrics: List<CashMetricValue> = emptyList(),
    val note: String? = null,
)

package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * The user's credit balance and plan.
 *
 * @property remaining credits left in this period.
 * @property tierLabel display name of the plan.
 * @property unlimited the plan has no credit limit.
 * @property resetAt when the credits reset (ISO timestamp), if they do.
 */
@Serializable
data class BillingInfo(
    val remaining: Int = 0,
    val tierLabel: String = "",
    val unlimited: Boolean = false,
    val resetAt: String? = null,
)

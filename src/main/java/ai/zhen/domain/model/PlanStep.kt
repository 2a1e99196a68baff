/*
 * Describes one serializable plan step, with its text and status.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Status is free-form text, so the code checks no set of values.
 */
@Serializable
data class PlanStep(val id: String, val content: String, val status: String)

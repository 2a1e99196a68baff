/*
 * Holds a plan tied to a turn and thread as an Item: a title plus its ordered steps.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name "plan" names this class when encoded polymorphically, and a missing title or steps
 * decode as empty.
 */
@Serializable
@SerialName("plan")
data class PlanItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val title: String = "",
    val steps: List<PlanStep> = emptyList(),
) : Item

package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Summary of a server-side turn.
 *
 * @property id turn id.
 * @property seq position of the turn.
 * @property status turn status.
 * @property itemCount number of items in the turn; defaults to 0.
 * @property createdAt timestamp string; defaults to empty.
 */
@Serializable
data class TurnSummary(
    val id: String,
    val seq: Long,
    val status: String,
    val itemCount: Int = 0,
    val createdAt: String = "",
)

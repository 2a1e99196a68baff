/*
 * Holds a required turn id and session id for kotlinx serialization.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class StartTurnResponse(val turnId: String, val sessionId: String)

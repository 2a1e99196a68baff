package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** Reply to a presence heartbeat: the user's devices and the thread each has open. */
@Serializable
data class PresenceResponse(
    val peers: List<PresencePeer> = emptyList(),
)

package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** 在线状态上报：本设备的状态类型及正在看的会话。 */
@Serializable
data class PresenceRequest(
    val deviceId: String,
    val kind: String,
    val threadId: String? = null,
    val title: String? = null,
)

package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** 某个设备的在线状态：正在看的会话及更新时间。 */
@Serializable
data class PresencePeer(
    val deviceId: String,
    val kind: String,
    val threadId: String? = null,
    val title: String? = null,
    val updatedAt: Long = 0,
)

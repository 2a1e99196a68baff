package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * 登录响应：token 必填，其余字段缺省时为 null。
 */
@Serializable
data class LoginResponse(
    val token: String,
    val role: String? = null,
    val expiresAt: String? = null,
    val username: String? = null,
    val sub: String? = null
)

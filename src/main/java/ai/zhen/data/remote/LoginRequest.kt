package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * 登录请求体：`{ username, accessCode }`。
 *
 * `@Serializable` 走 kotlinx-serialization，两个字段均为必填。
 */
@Serializable
data class LoginRequest(
    val username: String,
    /** 序列化后的字段名即 accessCode。 */
    val accessCode: String
)

package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * @property resendAfter seconds before another code may be requested.
 * @property devCode the code itself, echoed only by development servers.
 */
@Serializable
data class SendCodeResponse(
    val resendAfter: Int = 60,
    val devCode: String? = null,
)

package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** Asks the server to send a login code to [phone]. */
@Serializable
data class SendCodeRequest(
    val phone: String,
)

/*
 * Serializes phone and code; neither has a default, so both are required.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PhoneLoginRequest(
    val phone: String,
    val code: String,
)

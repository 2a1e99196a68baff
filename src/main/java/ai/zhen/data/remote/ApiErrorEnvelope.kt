package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** Error body of a non-2xx reply: `{"error":{"code":..,"message":..}}`. */
@Serializable
data class ApiErrorEnvelope(
    val error: ApiError? = null,
) {
    @Serializable
    data class ApiError(
        val code: String? = null,
        val message: String? = null,
    )
}

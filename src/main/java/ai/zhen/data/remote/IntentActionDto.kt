/*
 * Carries one serializable action as a type and label, plus optional values such as a time, text,
 * number or query.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * Only type and label are required when decoding; any other field left out of the input becomes
 * null.
 */
@Serializable
data class IntentActionDto(
    val type: String,
    val label: String,
    val hour: Int? = null,
    val minute: Int? = null,
    val message: String? = null,
    val title: String? = null,
    val beginTime: String? = null,
    val endTime: String? = null,
    val number: String? = null,
    val query: String? = null,
    val text: String? = null,
)

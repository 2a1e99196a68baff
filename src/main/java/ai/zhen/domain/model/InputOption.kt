/*
 * Serializable labelled choice; description defaults to null, so decoded JSON may omit it.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class InputOption(
    val label: String,
    val description: String? = null,
)

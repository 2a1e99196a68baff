/*
 * Serializable record of one change at a path; content and diff default to null, timestamp to
 * empty.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FileMutation(
    val path: String,
    val kind: String,
    val oldContent: String? = null,
    val newContent: String? = null,
    val diff: String? = null,
    val timestamp: String = "",
)

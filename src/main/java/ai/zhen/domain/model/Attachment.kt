/*
 * Serializable description of an attached file by name, path, MIME type and size.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val name: String,
    val path: String,
    val mimeType: String,
    val size: Long,
)

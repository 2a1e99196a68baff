package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** One entry of a workspace directory listing. */
@Serializable
data class FileInfo(
    val path: String,
    val relativePath: String,
    val size: Long = 0,
    val modifiedAt: String = "",
    val isDirectory: Boolean = false
)

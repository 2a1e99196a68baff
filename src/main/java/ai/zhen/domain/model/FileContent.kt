package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** Part of a workspace text file: [content] holds the requested lines; [lineCount] and [size] describe the whole file. */
@Serializable
data class FileContent(
    val path: String,
    val content: String,
    val lineCount: Int = 0,
    val size: Long = 0
)

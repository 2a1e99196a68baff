package ai.zhen.domain.model

import kotlinx.serialization.Serializable

// ==================== File Content ====================

@Serializable
data class FileContent(
    val path: String,
    val content: String,
    val lineCount: Int = 0,
    val size: Long = 0
)

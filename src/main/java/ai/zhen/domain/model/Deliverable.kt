package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * A file the agent produced in the workspace.
 *
 * @property path workspace path, used to download it.
 * @property ext file extension without the dot.
 * @property size size in bytes.
 * @property mtime last modification, epoch milliseconds.
 */
@Serializable
data class Deliverable(
    val path: String,
    val name: String,
    val ext: String = "",
    val size: Long = 0,
    val mtime: Long = 0,
)

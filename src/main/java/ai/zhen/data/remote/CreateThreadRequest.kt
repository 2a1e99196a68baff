/*
 * Serializable body for creating a thread; omitted constructor arguments default to kind code,
 * title New Thread and no metadata.
 */
package ai.zhen.data.remote

import ai.zhen.domain.model.ThreadMetadata
import kotlinx.serialization.Serializable

@Serializable
data class CreateThreadRequest(
    val kind: String = "code",
    val title: String = "New Thread",
    val metadata: ThreadMetadata? = null
)

/*
 * Serializable response with a required path; the PDF path, name and version may be absent and
 * then take their defaults.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseBriefResponse(
    val path: String,
    val pdfPath: String? = null,
    val name: String = "",
    val version: DeliverableVersionDto? = null,
)

package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Enterprise profile DTO.
 *
 * All fields are optional except [enterpriseId].
 */
@Serializable
data class EnterpriseProfileDto(
    val enterpriseId: String,
    val legalName: String? = null,
    val creditCode: String? = null,
    val industry: String? = null,
    val mainBusiness: String? = null,
    val size: String? = null,
    val regions: List<String> = emptyList(),
    val goals: List<String> = emptyList(),
    val painPoints: List<String> = emptyList(),
    val systems: List<String> = emptyList(),
    val dataReadiness: String? = null,
    val budget: String? = null,
    val expectedTimeline: String? = null,
    val projectLead: String? = null,
)

/*
 * Carries an enterprise profile update as a serializable payload in which every field is optional.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateEnterpriseProfileRequest(
    val legalName: String? = null,
    val creditCode: String? = null,
    val industry: String? = null,
    val mainBusiness: String? = null,
    val size: String? = null,
    val regions: List<String>? = null,
    val goals: List<String>? = null,
    val painPoints: List<String>? = null,
    val systems: List<String>? = null,
    val dataReadiness: String? = null,
    val budget: String? = null,
    val expectedTimeline: String? = null,
    val projectLead: String? = null,
)

package ai.zhen.domain.model

import kotlinx.serialization.Serializable

// 企业项目，通过 enterpriseId 归属于某个企业。
@Serializable
data class EnterpriseProjectDto(
    val id: String,
    val enterpriseId: String,
    val title: String,
    val kind: String,
    val status: String,
    val objective: String? = null,
    val updatedAt: String = "",
)

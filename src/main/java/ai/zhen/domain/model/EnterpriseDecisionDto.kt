package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * 企业侧共享决策。
 *
 * 结构化决策实体（问题 / 影响 / 建议 / 备选方案 / 证据 / 投资 / 预期回报 /
 * 风险 / 停止条件），以及决策状态与处理结果。
 */
@Serializable
data class EnterpriseDecisionDto(
    val id: String,
    val enterpriseId: String,
    val projectId: String,
    val title: String,
    val question: String,
    val impact: String? = null,
    val recommendation: String,
    val alternatives: List<String> = emptyList(),
    val evidenceIds: List<String> = emptyList(),
    val investment: String? = null,
    val expectedReturn: String? = null,
    val risks: List<String> = emptyList(),
    val stopConditions: List<String> = emptyList(),
    val status: String,
    val resolutionNote: String? = null,
    val decidedBy: String? = null,
    val decidedAt: String? = null,
    val createdAt: String? = null,
)

package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * 单条政策结构化条目。
 */
@Serializable
data class PolicyEntry(
    val name: String = "",
    val category: String = "",                       // 政策分类
    val authority: String = "",                      // 认定部门
    val benefit: String = "",                        // 享受权益
    val benefitSource: String = "",                  // 权益出处
    val matchedOn: List<String> = emptyList(),
    val unverified: List<String> = emptyList(),
    val materials: List<String> = emptyList(),
    val window: String = "",                         // 申报窗口
    val officialUrl: String = "",
    val score: Int = 0,
)

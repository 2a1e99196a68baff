package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/** 主要人员卡 card data: the company's name and its key personnel. */
@Serializable
data class PersonnelData(
    val name: String = "",
    val personnel: List<KeyPersonEntry> = emptyList(),
)

package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/** Personnel data entry. */
@Serializable
data class PersonnelData(
    val name: String = "",
    val personnel: List<KeyPersonEntry> = emptyList(),
)

/*
 * Models the profile form as plain strings plus load and save flags, and converts in both
 * directions. withProfile turns a stored profile into form text, and toRequest turns the text back
 * into the update body. List fields round-trip through their separators, so a list reloads as the
 * same items as long as no item itself contains a separator.
 */
package ai.zhen.ui.enterprise

import ai.zhen.domain.model.EnterpriseProfileDto
import ai.zhen.domain.model.UpdateEnterpriseProfileRequest

/**
 * Editable enterprise profile. Every field holds the raw text of its form field: regions and
 * systems are joined with 、, goals and pain points with line breaks.
 */
data class EnterpriseProfileState(
    val legalName: String = "",
    val creditCode: String = "",
    val industry: String = "",
    val mainBusiness: String = "",
    val size: String = "",
    val regions: String = "",
    val goals: String = "",
    val painPoints: String = "",
    val systems: String = "",
    val dataReadiness: String = "",
    val budget: String = "",
    val expectedTimeline: String = "",
    val projectLead: String = "",
    val loading: Boolean = true,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
) {
    /** The form's values as the update body; list fields are split on their separators. */
    fun toRequest() = UpdateEnterpriseProfileRequest(
        legalName = legalName.trim(),
        creditCode = creditCode.trim(),
        industry = industry.trim(),
        mainBusiness = mainBusiness.trim(),
        size = size.trim(),
        regions = regions.splitList(LIST_SEPARATORS),
        goals = goals.splitList(LINE_SEPARATORS),
        painPoints = painPoints.splitList(LINE_SEPARATORS),
        systems = systems.splitList(LIST_SEPARATORS),
        dataReadiness = dataReadiness.trim(),
        budget = budget.trim(),
        expectedTimeline = expectedTimeline.trim(),
        projectLead = projectLead.trim(),
    )

    /** Fills the form from a stored profile, keeping the flags; a null profile gives empty fields. */
    fun withProfile(p: EnterpriseProfileDto?) = copy(
        legalName = p?.legalName.orEmpty(),
        creditCode = p?.creditCode.orEmpty(),
        industry = p?.industry.orEmpty(),
        mainBusiness = p?.mainBusiness.orEmpty(),
        size = p?.size.orEmpty(),
        regions = p?.regions.orEmpty().joinToString("、"),
        goals = p?.goals.orEmpty().joinToString("\n"),
        painPoints = p?.painPoints.orEmpty().joinToString("\n"),
        systems = p?.systems.orEmpty().joinToString("、"),
        dataReadiness = p?.dataReadiness.orEmpty(),
        budget = p?.budget.orEmpty(),
        expectedTimeline = p?.expectedTimeline.orEmpty(),
        projectLead = p?.projectLead.orEmpty(),
    )

    private companion object {
        // Lists split on 、, ASCII or full-width commas, and line breaks, so 北京,上海、深圳 gives three
        // regions. A \r left before a \n is removed by the later trim.
        val LIST_SEPARATORS = Regex("[、,，\\n]")
        // Goals and pain points split only on line breaks, with or without a carriage return, so
        // commas inside one goal are kept.
        val LINE_SEPARATORS = Regex("\\r?\\n")

        // Each piece is trimmed and empty pieces are dropped, so " a,, b " gives [a, b] and blank
        // input gives an empty list.
        fun String.splitList(sep: Regex): List<String> = split(sep).map { it.trim() }.filter { it.isNotEmpty() }
    }
}

/*
 * Groups eleven optional text values into one serializable data class with no logic of its own.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding tolerates any missing key.
 */
@Serializable
data class DueDiligenceBase(
    val legalRep: String? = null,
    val regCapital: String? = null,
    val establishDate: String? = null,
    val regStatus: String? = null,
    val industry: String? = null,
    val staffRange: String? = null,
    val socialStaffNum: String? = null,
    val tags: String? = null,
    val creditCode: String? = null,
    val companyType: String? = null,
    val address: String? = null
)

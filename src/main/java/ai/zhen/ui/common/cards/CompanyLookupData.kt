package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * 企业查询卡 card data: the company's name and its registration basics.
 * Every field has a default, so decoding accepts missing keys; numbers stay strings.
 */
@Serializable
data class CompanyLookupData(
    val name: String = "",
    val legalRep: String? = null,
    val regCapital: String? = null,
    val establishDate: String? = null,
    val regStatus: String? = null,
    val industry: String? = null,
    val creditCode: String? = null,
    val address: String? = null,
)

package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * 地点 POI:标签、名称、地址与经纬度,以及可选的类型、电话、评分、人均消费。
 */
@Serializable
data class MapPoi(
    val label: String = "",
    val name: String = "",
    val address: String = "",
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val type: String? = null,
    val tel: String? = null,
    val rating: String? = null,
    val cost: String? = null,
)

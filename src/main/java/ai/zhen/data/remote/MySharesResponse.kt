/*
 * Holds decoded shares; a missing shares field becomes an empty list.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MySharesResponse(
    val shares: List<MyShare> = emptyList(),
)

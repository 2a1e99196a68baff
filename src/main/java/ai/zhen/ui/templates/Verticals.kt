/*
 * Defines the fixed shelf of agents and maps a thread's tags back to a display heading. Each entry
 * pairs a tag with an optional seed. The flagship entry uses the repository's wizard tag and has
 * no seed, so the template center opens its wizard instead of a seeded chat. labelForTags walks a
 * thread's tags in their own order and returns the name of the first tag that matches a shelf
 * entry. The badge helper derives its text only from the flagship flag.
 */
package ai.zhen.ui.templates

import ai.zhen.data.ZhenRepository
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One agent on the shelf. A [flagship] agent opens its wizard; the others start a chat from
 * [seed], tagged with [tag] so the project list can group it.
 */
data class VerticalTemplate(
    val id: String,
    val name: String,
    val tagline: String,
    val icon: ImageVector,
    val tag: String,
    val seed: String? = null,
    val flagship: Boolean = false,
)

/** The vertical agents the app ships, flagship first. */
object Verticals {
    /** Heading for threads that carry no vertical's tag. */
    const val GENERAL_LABEL = "通用对话"

    /**
     * The order here is the shelf order, with the flagship first. With tags ["x", "法务审查", "电商文案"],
     * labelForTags skips "x" and returns "法务审查", because the thread's tag order decides the
     * result, not this list's order. Null, empty or unmatched tags give GENERAL_LABEL.
     */
    private val all = listOf(
        VerticalTemplate(
            "zhigai", "企业智改链改", "诊断现状、出改造方案、排落地计划，一步步带企业走完",
            Icons.Filled.AccountTree, ZhenRepository.WIZARD_TAG, flagship = true,
        ),
        VerticalTemplate(
            "ecommerce", "电商文案", "商品标题、卖点短句、详情页文案一次写好", Icons.Outlined.ShoppingBag, "电商文案",
            "帮我写一组电商商品文案：先问我商品、卖点和目标人群，再给出标题、卖点短句和详情页文案。",
        ),
        VerticalTemplate(
            "legal", "法务审查", "逐条审合同，标出风险条款并给修改建议", Icons.Outlined.Gavel, "法务审查",
            "帮我审查一份合同：我会上传文件，请标出风险条款和缺失条款，并给出修改建议。",
        ),
        VerticalTemplate(
            "travel", "旅行规划", "按目的地、天数和预算排好每日行程", Icons.Outlined.FlightTakeoff, "旅行规划",
            "帮我规划一次旅行：先问我目的地、天数、预算和同行人，再给出每日行程。",
        ),
    )

    /** Agents listed in the agent market. */
    fun shelfAgents(): List<VerticalTemplate> = all

    /** The name of the first vertical whose tag the thread carries, else [GENERAL_LABEL]. */
    fun labelForTags(tags: List<String>?): String =
        tags.orEmpty().firstNotNullOfOrNull { tag -> all.firstOrNull { it.tag == tag }?.name } ?: GENERAL_LABEL
}

/** Badge text on a market row: how picking the agent starts. */
fun agentBadgeLabel(t: VerticalTemplate): String = if (t.flagship) "向导" else "对话"

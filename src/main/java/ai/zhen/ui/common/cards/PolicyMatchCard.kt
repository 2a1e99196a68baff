/*
 * Parses the card data into matched policies and falls back to the generic card when parsing
 * fails. Each policy becomes its own expandable section showing its fields, its matched criteria
 * as success-coloured pills, any unverified items with their count, and a tappable official link.
 * A disclaimer always closes the card.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.common.UnverifiedChip
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Policy
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 政策匹配卡：每条政策一段（首条展开），含部门、权益、窗口、匹配依据、材料与官方链接。 */
@Composable
fun PolicyMatchCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parsePolicyMatch(card.data) ?: return GenericToolCard(card, "", modifier)
    val context = LocalContext.current
    CardFrame(modifier) {
        CardHeader(Icons.Filled.Policy, card.title.orEmpty().ifBlank { "政策匹配" }, "匹配 ${d.count} 项")
        if (d.policies.isEmpty()) CardNote("暂无匹配的政策")
        d.policies.forEachIndexed { i, p ->
            ExpandableField(p.name + if (p.score > 0) "（匹配度 ${p.score}）" else "", initiallyExpanded = i == 0) {
                if (p.category.isNotBlank()) CardPill(p.category)
                FieldRow("认定部门", p.authority)
                FieldRow("享受权益", p.benefit)
                FieldRow("权益出处", p.benefitSource)
                FieldRow("申报窗口", p.window)
                if (p.matchedOn.isNotEmpty()) {
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        p.matchedOn.forEach { CardPill("匹配 · $it", Zhen.success) }
                    }
                }
                // Each material goes on its own line with a bullet prefix; an empty list gives an
                // empty string.
                FieldRow("申报材料", p.materials.joinToString("\n") { "· $it" })
                if (p.unverified.isNotEmpty()) {
                    UnverifiedChip(p.unverified.size)
                    CardNote(p.unverified.joinToString("；"))
                }
                // Tapping the link row opens the policy's URL using the context captured from the
                // composition.
                FieldRow("官方链接", p.officialUrl) { openUrl(context, p.officialUrl) }
            }
        }
        CardNote(d.disclaimer)
    }
}

/*
 * Parses the card data into a company's key people and falls back to the generic card when parsing
 * fails. Otherwise every person becomes one row, and the header carries the company name together
 * with its watch button.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 主要人员卡：企业名 + 监控按钮，人员逐行（姓名、职务）。 */
@Composable
fun PersonnelCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parsePersonnel(card.data) ?: return GenericToolCard(card, "", modifier)
    CardFrame(modifier) {
        CardHeader(Icons.Filled.Badge, card.title.orEmpty().ifBlank { "主要人员" }, d.name) { WatchCompanyButton(d.name) }
        if (d.personnel.isEmpty()) CardNote("暂无人员信息")
        d.personnel.forEach { PersonRow(it) }
    }
}

/** 人员行：姓名 + 职务。 */
@Composable
fun PersonRow(p: KeyPersonEntry) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The weighted name takes whatever width the position text leaves over, so a long name
        // wraps while the position keeps its natural width.
        Text(p.name, Modifier.weight(1f), color = Zhen.ink, fontSize = 13.5.sp)
        p.position?.takeIf { it.isNotBlank() }?.let { Text(it, color = Zhen.ink2, fontSize = 12.5.sp) }
    }
}

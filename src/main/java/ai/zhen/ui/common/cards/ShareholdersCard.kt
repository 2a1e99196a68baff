/*
 * Parses the card data into a company's shareholders and falls back to the generic card when
 * parsing fails. The header carries the company name and its watch button. Each shareholder row
 * puts the name with its subscribed capital underneath on the left and the holding percentage on
 * the right.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 股东卡：企业名 + 监控按钮，股东逐行（名称、认缴、持股比例）。 */
@Composable
fun ShareholdersCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parseShareholders(card.data) ?: return GenericToolCard(card, "", modifier)
    CardFrame(modifier) {
        CardHeader(Icons.Filled.AccountTree, card.title.orEmpty().ifBlank { "股东信息" }, d.name) { WatchCompanyButton(d.name) }
        if (d.shareholders.isEmpty()) CardNote("暂无股东信息")
        d.shareholders.forEach { ShareholderRow(it) }
    }
}

/** 股东行：左名称（下方小字认缴额），右持股比例。 */
@Composable
fun ShareholderRow(s: ShareholderEntry) {
    // Centring vertically lines the single-line percentage up with the middle of the
    // name-and-capital block.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(s.name, color = Zhen.ink, fontSize = 13.5.sp)
            // A null or blank capital is left out, and so is a blank percent, so no empty 认缴 line
            // is ever drawn.
            s.capital?.takeIf { it.isNotBlank() }?.let { Text("认缴 $it", color = Zhen.ink3, fontSize = 11.5.sp) }
        }
        s.percent?.takeIf { it.isNotBlank() }?.let { Text(it, color = Zhen.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
    }
}

/*
 * Shows a company lookup result as a card of registration fields, with a watch button in the
 * header tied to the company name. Data that cannot be parsed falls back to the generic card.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** 企业查询卡：工商基本信息 + 监控按钮。 */
@Composable
fun CompanyLookupCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parseCompanyLookup(card.data) ?: return GenericToolCard(card, "", modifier)
    CardFrame(modifier) {
        // The title prefers the company name, then the card title, then a fixed label. With a
        // blank name, the watch button hides itself.
        CardHeader(Icons.Filled.Business, d.name.ifBlank { card.title.orEmpty().ifBlank { "企业信息" } }, d.regStatus) {
            WatchCompanyButton(d.name)
        }
        FieldRow("法定代表人", d.legalRep)
        FieldRow("注册资本", d.regCapital)
        FieldRow("成立日期", d.establishDate)
        FieldRow("行业", d.industry)
        FieldRow("信用代码", d.creditCode)
        FieldRow("地址", d.address)
    }
}

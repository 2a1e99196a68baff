/*
 * Renders a due diligence result as a header plus collapsible sections for basic information,
 * ownership and control, key people, history, risk and outbound investments. These are followed by
 * any unverified claims and the disclaimer. Each section is added only when its data is present,
 * and only the basic section starts open. All values go through FieldRow and CardNote, which hide
 * blanks, and the header carries the watch button and an optional source line.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.common.UnverifiedChip
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FindInPage
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 尽调卡：基本信息、股权与控制、主要人员、沿革、风险、对外投资，分段可展开；带监控按钮。 */
@Composable
fun DueDiligenceCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parseDueDiligence(card.data) ?: return GenericToolCard(card, "", modifier)
    CardFrame(modifier) {
        CardHeader(
            Icons.Filled.FindInPage,
            d.company.ifBlank { card.title.orEmpty().ifBlank { "尽职调查" } },
            d.source?.takeIf { it.isNotBlank() }?.let { "来源：$it" },
        ) { WatchCompanyButton(d.company) }
        d.base?.let { b ->
            ExpandableField("基本信息", initiallyExpanded = true) {
                FieldRow("法定代表人", b.legalRep)
                FieldRow("注册资本", b.regCapital)
                FieldRow("成立日期", b.establishDate)
                FieldRow("登记状态", b.regStatus)
                FieldRow("企业类型", b.companyType)
                FieldRow("行业", b.industry)
                FieldRow("人员规模", b.staffRange)
                FieldRow("参保人数", b.socialStaffNum)
                FieldRow("标签", b.tags)
                FieldRow("信用代码", b.creditCode)
                FieldRow("地址", b.address)
            }
        }
        // The ownership section appears when any of control data, shareholders or penetration
        // entries exist. Control rows with null fields then hide themselves.
        if (d.control != null || d.shareholders.isNotEmpty() || d.penetration.isNotEmpty()) {
            ExpandableField("股权与控制") {
                FieldRow("实际控制人", d.control?.controller)
                FieldRow("认定依据", d.control?.basis)
                d.shareholders.forEach { ShareholderRow(it) }
                d.penetration.forEach { p ->
                    Column {
                        Text("穿透 · ${p.holder}", color = Zhen.ink2, fontSize = 12.5.sp)
                        // Owners are joined with the Chinese enumeration comma, and each percent
                        // is appended after a space. For example, owner A at 60% and owner B with
                        // no percent give "A 60%、B".
                        CardNote(p.owners.joinToString("、") { o -> o.name + (o.percent?.let { " $it" } ?: "") })
                    }
                }
            }
        }
        if (d.keyPersonnel.isNotEmpty()) {
            // The number of entries is shown in the section title.
            ExpandableField("主要人员（${d.keyPersonnel.size}）") { d.keyPersonnel.forEach { PersonRow(it) } }
        }
        d.history?.let { h ->
            ExpandableField("历史沿革") {
                FieldRow("成立日期", h.establishDate)
                FieldRow("曾用名", h.formerNames)
                FieldRow("登记状态", h.regStatus)
            }
        }
        // The risk section appears when either the risk details or a non-blank risk status exist.
        if (d.risk != null || !d.riskStatus.isNullOrBlank()) {
            ExpandableField("风险信息") {
                FieldRow("状态", d.riskStatus)
                d.risk?.let { r ->
                    FieldRow("截至", r.asOf)
                    // Counts are converted to text, so a count of 0 still shows as "0"; only null
                    // counts are hidden.
                    FieldRow("经营异常", r.abnormalOps?.toString())
                    FieldRow("失信被执行", r.dishonest?.toString())
                    FieldRow("诉讼", r.lawsuits?.toString())
                    FieldRow("行政处罚", r.penalties?.toString())
                    FieldRow("股权出质", r.equityPledges?.toString())
                    r.notes.orEmpty().forEach { CardNote("· $it") }
                }
            }
        }
        if (d.investments.isNotEmpty()) {
            ExpandableField("对外投资（${d.investments.size}）") {
                d.investments.forEach { inv ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(inv.name, Modifier.weight(1f), color = Zhen.ink, fontSize = 13.5.sp)
                        // Percent, amount and status are joined with dots after dropping nulls and
                        // blanks. If all three are missing, the right side is empty.
                        Text(listOfNotNull(inv.percent, inv.amount, inv.status).filter { it.isNotBlank() }.joinToString(" · "), color = Zhen.ink2, fontSize = 12.5.sp)
                    }
                }
            }
        }
        // Unverified items are summarised by count in a chip and then listed, separated by
        // full-width semicolons.
        if (d.unverified.isNotEmpty()) {
            UnverifiedChip(d.unverified.size)
            CardNote(d.unverified.joinToString("；"))
        }
        CardNote(d.disclaimer)
    }
}

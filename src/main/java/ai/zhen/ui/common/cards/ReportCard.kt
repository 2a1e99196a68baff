/*
 * Renders a report as a card: a header, then one expandable field per section that lists that
 * section's claims. Each claim shows its text and then either an amber "unverified" badge or a
 * wrapping row of source chips. A chip opens a link through onOpenUrl, preferring a non-blank
 * verifyUrl over a non-blank ref. The callback is passed unchanged from ReportCard through
 * ClaimRow to SourceChipRow.
 */
package ai.zhen.ui.common.cards

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 报告卡 —— 分节结论卡（可展开；claim 可内联来源 chip 可点开）。 */
@Composable
fun ReportCard(
    data: ReportCardData,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    CardFrame(modifier) {
        CardHeader(Icons.AutoMirrored.Filled.FactCheck, data.title.ifBlank { "报告" }, null)
        data.sections.forEach { sec ->
            ExpandableField(
                title = sec.heading.ifBlank { "结论" },
            ) { sec.claims.forEach { ClaimRow(it, onOpenUrl) } } // 每节一个 ExpandableField
        }
    }
}

/** 单条结论：文字 + （未核实显示 “待核实” / 否则有来源时显示来源 chip 行） */
@Composable
private fun ClaimRow(claim: ReportClaim, onOpenUrl: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(claim.text, color = Zhen.ink, fontSize = 13.5.sp, lineHeight = 19.sp)
        // An "unverified" claim shows only the badge, even when it has sources, so its sources are
        // listed only for other statuses.
        if (claim.status == "unverified") {
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Zhen.amberBg)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    "待核实",
                    color = Zhen.amber,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else if (claim.sources.isNotEmpty()) {
            SourceChipRow(claim.sources, onOpenUrl)
        }
    }
}

/** 来源 chip 行（可换行，最多 10 个）；有 verifyUrl 或 ref 才可点开，否则静态只读。 */
@Composable
private fun SourceChipRow(sources: List<ReportSource>, onOpenUrl: (String) -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only the first 10 sources become chips. With 13 sources, the last 3 are not shown.
        sources.take(10).forEach { s ->
            val target = s.verifyUrl?.takeIf { it.isNotBlank() } ?: s.ref?.takeIf { it.isNotBlank() }
            // A check mark needs both a confirmed anchor and a non-blank verifyUrl. A confirmed
            // source reachable only through ref is still clickable, but it gets no mark and stays
            // at normal weight.
            val anchored = s.anchorStatus == "confirmed" && !s.verifyUrl.isNullOrBlank()
            // The clip comes before the background so the fill takes the pill shape. The padding
            // after the background keeps the text inset inside the coloured pill.
            var chipMod = Modifier
                .clip(RoundedCornerShape(50))
                .background(Zhen.pill2)
                .padding(horizontal = 10.dp, vertical = 4.dp)
            // Without a target the chip is read-only and uses the ink2 colour instead of seal.
            if (target != null) {
                // The remember call is keyed on both the callback and the target. This keeps the
                // same click lambda across recompositions until either value changes.
                chipMod = chipMod.clickable(onClick = remember(onOpenUrl, target) { { onOpenUrl(target) } })
            }
            Text(
                text = "来源·${s.label}" + if (anchored) " ✓" else "",
                modifier = chipMod,
                color = if (target != null) Zhen.seal else Zhen.ink2,
                fontSize = 12.sp,
                fontWeight = if (anchored) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

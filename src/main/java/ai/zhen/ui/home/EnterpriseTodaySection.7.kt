package ai.zhen.ui.home

import ai.zhen.domain.model.CashRunwaySnapshot
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cash-flow hero card: the runway figure, its status pill,
// and the balance and burn figures beneath it.
@Composable
private fun CashflowHero(
    cash: CashRunwaySnapshot,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Any status outside these four strings falls back to the faint ink3 tone.
    val tone = when (cash.status) {
        "critical" -> Zhen.danger
        "warn" -> Zhen.amber
        "healthy" -> Zhen.success
        "watch" -> Zhen.ink2
        else -> Zhen.ink3
    }
    // The first metric with this key wins, and a blank display counts as missing, so that stat is
    // hidden rather than drawn empty.
    val cashBalance = cash.metrics.firstOrNull { it.key == "cash_balance" }?.display?.ifBlank { null }
    val netBurn = cash.metrics.firstOrNull { it.key == "net_burn" }?.display?.ifBlank { null }
    // The caller's modifier goes to the title above the card, not to the card, which always fills
    // the width.
    SectionTitle("现金流健康", count = cash.accountCount, modifier = modifier)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zhenGlass(Zhen.cardShape, bg = Zhen.glassStrong)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // 大数字：现金跑道 N 个月
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("现金跑道", color = Zhen.ink3, fontSize = 12.sp)
                Spacer(modifier = Modifier.height(4.dp))
                // A blank runway label shows a dash instead.
                Text(
                    text = cash.runwayLabel.ifBlank { null } ?: "—",
                    color = tone,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Only "critical" gets its own pill background. Every other status shares the plain
            // pill colour, with the text tinted by tone.
            Text(
                text = cashStatusLabel(cash.status),
                color = tone,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (cash.status == "critical") Zhen.dangerBg else Zhen.pill)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        // The divider and stats row appear only if at least one figure exists. Each stat is added
        // on its own, so the row may hold just one.
        if (cashBalance != null || netBurn != null) {
            Spacer(modifier = Modifier.height(14.dp))
            HairlineDivider()
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                if (cashBalance != null) CashStat(label = "现金余额", display = cashBalance, color = Zhen.ink)
                if (netBurn != null) CashStat(label = "月均净流出", display = netBurn, color = Zhen.ink2)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "现金记账 · 手动录入收支/应收应付",
                color = Zhen.ink3, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text("›", color = Zhen.ink3, fontSize = 16.sp)
        }
    }
}

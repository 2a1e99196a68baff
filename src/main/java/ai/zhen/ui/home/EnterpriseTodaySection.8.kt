package ai.zhen.ui.home

import ai.zhen.domain.model.EnterpriseRiskSignalDto
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CashStat(label: String, display: String, color: Color) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(display, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Zhen.ink3, fontSize = 11.sp)
    }
}

@Composable
private fun RiskRow(risk: EnterpriseRiskSignalDto) {
    // Severity is matched as exact lowercase strings. Any other value, including "High" or
    // null-like text, falls back to the neutral ink3 colour.
    val accent = when (risk.severity) {
        "high" -> Zhen.danger
        "warn" -> Zhen.amber
        else -> Zhen.ink3
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the 3dp accent bar gets rounded ends. With the order
        // swapped, the fill would be painted square.
        Box(Modifier.width(3.dp).height(30.dp).clip(RoundedCornerShape(2.dp)).background(accent))
        Spacer(Modifier.width(10.dp))
        // Weight makes the text take the width left after the 24dp bar and gap, so long titles
        // wrap rather than overflow.
        Column(modifier = Modifier.weight(1f)) {
            Text(risk.title, color = Zhen.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            Text(risk.detail, color = Zhen.ink3, fontSize = 12.sp)
        }
    }
}

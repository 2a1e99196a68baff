package ai.zhen.ui.legal

import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.GroupCard
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.SettingRow
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 服务协议与合规：the built-in [LegalDocs], each opening its full text through [onOpen] (the doc id). */
@Composable
fun LegalIndexScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("服务协议与合规", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        GroupCard(Modifier.padding(16.dp)) {
            LegalDocs.all.forEachIndexed { i, doc ->
                if (i > 0) HairlineDivider(52)
                SettingRow(Icons.Outlined.Description, doc.title) { onOpen(doc.id) }
            }
        }
    }
}

/*
 * Shows an attestation tool card. The card data is parsed into file, hash, certificate and
 * on-chain fields, and the status string picks a coloured pill for the header. If parsing fails,
 * the card goes to GenericToolCard instead. Otherwise each detail goes through FieldRow, which
 * drops missing values.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.theme.Zhen
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Text and colour of the badge shown for an attestation status. */
private data class StatusBadge(val text: String, val color: Color)

/** 存证状态 → 徽标：已上链 / 上链中 / 上链失败，其余按本地存证。 */
@Composable
private fun badgeOf(status: String): StatusBadge = when (status) {
    "confirmed" -> StatusBadge("已上链", Zhen.success)
    "pending" -> StatusBadge("上链中", Zhen.amber)
    "failed" -> StatusBadge("上链失败", Zhen.danger)
    else -> StatusBadge("本地存证", Zhen.ink3)
}

/** 存证卡：文件、哈希、证书编号、链上交易与区块高度，可点开核验 / 浏览器链接。 */
@Composable
fun AttestationCard(card: ToolCard, modifier: Modifier = Modifier) {
    // A null parse result returns the generic card with empty output, so malformed data still
    // shows something.
    val d = parseAttestation(card.data) ?: return GenericToolCard(card, "", modifier)
    val context = LocalContext.current
    // Any status other than the three listed, including an empty one, gets the neutral local
    // badge.
    val badge = badgeOf(d.status)
    CardFrame(modifier) {
        CardHeader(Icons.Filled.Verified, card.title.orEmpty().ifBlank { "文件存证" }, d.company) {
            CardPill(badge.text, badge.color)
        }
        FieldRow("文件", d.fileName)
        FieldRow("大小", d.size?.let { formatBytes(it) })
        FieldRow("证书编号", d.certId)
        FieldRow("SHA-256", d.sha256)
        FieldRow("交易哈希", d.txId)
        FieldRow("区块高度", d.blockHeight?.toString())
        FieldRow("失败原因", d.failReason)
        // The verify row appears only when verifyUrl is not blank, because FieldRow returns before
        // wiring the click.
        FieldRow("核验", d.verifyUrl) { openUrl(context, d.verifyUrl) }
        d.explorerUrl?.let { url -> FieldRow("区块浏览器", url) { openUrl(context, url) } }
    }
}

/**
 * Uses 1024-based units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728
 * gives "3.0 MB".
 */
private fun formatBytes(n: Int): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
    else -> "%.1f MB".format(n / 1024.0 / 1024.0)
}

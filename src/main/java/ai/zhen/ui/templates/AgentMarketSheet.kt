/*
 * Shows a modal bottom sheet that lists the templates returned by Verticals.shelfAgents() and
 * passes the tapped one to onPick. AgentMarketSheet draws the header row and a lazy list. Each
 * list item is drawn by AgentRow as an icon circle, a name and tagline column, and a badge.
 * Picking a row only calls onPick, so hiding the sheet after a pick is left to the caller;
 * onDismiss runs only when the sheet asks to be dismissed.
 */
package ai.zhen.ui.templates

import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 「智能体商城」底部弹窗：列出上架的智能体，选中后回调 [onPick]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentMarketSheet(
    onPick: (VerticalTemplate) -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height and has no
    // half-height resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Zhen.white,
    ) {
        // navigationBarsPadding keeps the last list row above the system navigation bar instead of
        // drawing beneath it.
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.Outlined.Storefront,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Zhen.seal,
                )
                Text("智能体商城", color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // This empty weighted Box takes up all leftover width, which pushes the hint text
                // to the right edge of the header.
                Box(Modifier.weight(1f))
                Text("挑一个，直接开干", color = Zhen.ink3, fontSize = 12.5.sp)
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by id keeps per-row state tied to the right template when the list
                // changes. Lazy lists reject duplicate keys, so two templates with the same id
                // would fail at runtime.
                items(Verticals.shelfAgents(), key = { it.id }) { t ->
                    AgentRow(t, enabled = true, onClick = { onPick(t) })
                }
            }
        }
    }
}

/**
 * 「智能体商城」单项行：图标、名称与简介、徽章。
 */
@Composable
private fun AgentRow(t: VerticalTemplate, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple stays inside the card shape. padding comes
    // after clickable, so the padded margin is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Zhen.cardShape)
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Flagship templates get a black circle with a white icon. All other templates use the
        // pill background with an ink-coloured icon.
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (t.flagship) Zhen.black else Zhen.pill),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                t.icon, contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (t.flagship) Zhen.white else Zhen.ink,
            )
        }
        // weight(1f) lets this column shrink while the icon and badge keep their size. A long name
        // is cut to one line with an ellipsis, and a long tagline is cut to two.
        Column(Modifier.weight(1f)) {
            Text(
                t.name, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Spacer(Modifier.size(2.dp))
            Text(
                t.tagline, color = Zhen.ink2, fontSize = 12.5.sp, lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
        // 徽章标签。
        Box(
            Modifier
                .clip(RoundedCornerShape(100))
                .background(Zhen.seal.copy(alpha = 0.10f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The label comes from agentBadgeLabel for this template. RoundedCornerShape(100) is a
            // 100 percent corner, so the badge gets fully rounded pill ends.
            Text(
                agentBadgeLabel(t),
                color = Zhen.seal, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}

package ai.zhen.ui.common

import ai.zhen.data.remote.PresencePeer
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 接力条：另一台设备正开着某个会话时显示，点「继续」在本机打开它。
 * [lastRoute] 是本机当前打开的会话 id，停在同一会话的设备不再提示。
 * 多台设备时取最近更新的一台；没有可接力的设备则不占位。
 */
@Composable
fun PresenceHandoffBar(
    peers: List<PresencePeer>,
    lastRoute: String?,
    onResume: (threadId: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val peer = peers.filter { !it.threadId.isNullOrBlank() && it.threadId != lastRoute }
        .maxByOrNull { it.updatedAt } ?: return
    val threadId = peer.threadId ?: return
    val title = peer.title?.takeIf { it.isNotBlank() } ?: "对话"
    val mobile = peer.kind == "mobile"
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .zhenGlass(Zhen.pillShape, Zhen.glassStrong)
            .clickable { onResume(threadId, title) }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(if (mobile) Icons.Outlined.PhoneAndroid else Icons.Outlined.Computer, null, Modifier.size(16.dp), tint = Zhen.ink3)
        Text(
            "${if (mobile) "另一台手机" else "电脑"}上正在看：$title",
            color = Zhen.ink2, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text("继续", color = Zhen.seal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

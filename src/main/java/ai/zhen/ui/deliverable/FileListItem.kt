/*
 * Draws one workspace file as a tappable glass row: a document icon, the file name on one line,
 * and a meta line with the size and modified time.
 */
package ai.zhen.ui.deliverable

import ai.zhen.domain.model.FileInfo
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 文件行：文件名 + 大小 · 修改时间，点按打开。 */
@Composable
fun FileListItem(info: FileInfo, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first. clickable is placed before padding so the whole card,
    // padding included, responds to taps.
    Row(
        modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).clickable(onClick = onOpen).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Outlined.Description, null, Modifier.size(22.dp), Zhen.ink2)
        Column(Modifier.weight(1f)) {
            // Only the part after the last slash is shown, so reports/q1/summary.pdf shows
            // summary.pdf; a path without a slash is shown whole.
            Text(
                info.relativePath.substringAfterLast('/'),
                color = Zhen.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining, so a missing size or time leaves no dangling
            // separator; if both are blank the line is empty.
            val meta = listOf(humanSize(info.size), fileTime(info.modifiedAt)).filter { it.isNotBlank() }
            Text(meta.joinToString(" · "), color = Zhen.ink3, fontSize = 12.sp)
        }
    }
}

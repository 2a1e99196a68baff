/*
 * Fallback card for tool results: the header title is the card's title, or its type when that
 * title is blank, and the body text collapses or expands on each tap. The typed cards in this
 * package call it with an empty output whenever their data fails to parse.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * 通用工具卡：未知类型或数据解析失败时用。显示标题与工具输出（无输出时显示原始数据），
 * 默认最多 6 行，点按展开 / 收起。
 */
@Composable
fun GenericToolCard(card: ToolCard, output: String, modifier: Modifier = Modifier) {
    var open by rememberSaveable { mutableStateOf(false) }
    // A blank output falls back to the raw data's string form; with null data as well the text is
    // empty, and the body is then left out entirely.
    val text = output.ifBlank { card.data?.toString().orEmpty() }
    CardFrame(modifier) {
        CardHeader(Icons.Filled.Build, card.title?.takeIf { it.isNotBlank() } ?: card.type, null)
        if (text.isNotBlank()) {
            Text(
                text,
                Modifier.clickable { open = !open },
                color = Zhen.ink2,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                maxLines = if (open) Int.MAX_VALUE else 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Provides the building blocks of settings-style screens: a section label, a glass card that
 * stacks rows, a row with an icon, texts and a trailing slot, and a host that turns a flow of
 * strings into toasts. GroupLabel and GroupCard are used together, with SettingRow placed inside
 * the card. ToastHost has no layout and only collects messages. None of these keeps state of its
 * own; everything comes in through parameters.
 */
package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** 分组标题。 */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    // The 20dp top gap and 8dp bottom gap put the label closer to the group below it than to
    // whatever sits above.
    Text(
        text, color = Zhen.ink3, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
        modifier = modifier.padding(start = 30.dp, end = 30.dp, top = 20.dp, bottom = 8.dp),
    )
}

/** 分组卡片：玻璃底，行从上往下排。 */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is applied first, so any outer padding it carries stays outside the
    // glass, and fillMaxWidth comes before zhenGlass so the glass spans the full width.
    Column(modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong), content = content)
}

/**
 * 设置行：图标 + 标题 / 提示 + 右侧值或自定义 [trailing]。
 * 有 [onClick] 时整行可点；[showChevron] 且无 [trailing] 时显示箭头。
 * 图标左缘 16dp + 图标 20dp + 间距 16dp = 52dp，与 HairlineDivider(52) 对齐。
 */
@Composable
fun SettingRow(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    value: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    showChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // clickable is chained before padding, so the touch area and ripple also cover the 16dp and
    // 13dp margins. A null onClick adds no click handling at all.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Zhen.ink2)
        Spacer(Modifier.width(16.dp))
        // The text column takes the remaining width by weight, so a long label or hint cannot push
        // the value or trailing content off screen. The hint is capped at two lines.
        Column(Modifier.weight(1f)) {
            Text(label, color = Zhen.ink, fontSize = 15.sp)
            if (hint != null) Text(hint, color = Zhen.ink3, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // A value and a trailing slot can both appear, with the value first. The chevron needs
        // trailing to be null, showChevron to be true and onClick to be non-null, so showChevron
        // on a row that is not clickable shows nothing.
        if (value != null) {
            Text(value, color = Zhen.ink3, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp))
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        } else if (showChevron && onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Zhen.ink4)
        }
    }
}

/** 把 [messages] 里的每条消息以系统 Toast 弹出（在主线程，不论消息从哪个线程发出）。 */
@Composable
fun ToastHost(messages: Flow<String>) {
    val context = LocalContext.current
    // The effect is keyed on the flow instance, so passing a different flow cancels the old
    // collector and starts a new one. Leaving composition also cancels collection. The context
    // used is the one that was current when the effect launched.
    LaunchedEffect(messages) {
        withContext(Dispatchers.Main) { messages.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    }
}

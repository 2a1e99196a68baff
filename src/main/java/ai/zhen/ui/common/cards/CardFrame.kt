/*
 * Shared pieces that every tool card builds on: a glass container with spacing, a title line with
 * an optional trailing slot, a collapsible section, key-value rows, grey notes and small pills.
 * WatchCompanyButton reads its handler from LocalWatchCompany, so it only appears where a host
 * provides one. openUrl hands links off to another app. FieldRow and CardNote hide themselves on
 * blank input, which lets cards pass optional data straight through without checking it first.
 */
package ai.zhen.ui.common.cards

import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 卡片公共件：外框、卡头、可展开段、键值行、小胶囊、监控按钮、外链。

/** 卡片外框：玻璃底卡，子项纵向排列。 */
@Composable
fun CardFrame(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding is applied after zhenGlass, so the 14dp inset sits inside the glass. Children are
    // spaced 10dp apart.
    Column(
        modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** 卡头：图标 + 标题 + 可选副标题；[trailing] 放在右侧（如监控按钮）。 */
@Composable
fun CardHeader(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), Zhen.seal)
        // The title column takes the leftover width by weight, so trailing content keeps its size
        // and a long title ellipsizes after two lines.
        Column(Modifier.weight(1f)) {
            Text(title, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = Zhen.ink3, fontSize = 12.sp)
        }
        // Nothing is drawn when trailing is null.
        trailing?.invoke()
    }
}

/** 可展开段：点标题行切换，展开时显示 [content]。 */
@Composable
fun ExpandableField(
    title: String,
    initiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the open state across recreation. initiallyExpanded is read only when
    // no saved value exists, so changing it later has no effect on a section already shown.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole header row is the tap target, and because clickable comes before padding, the
        // 4dp margin is included.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), color = Zhen.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(18.dp), Zhen.ink3)
        }
        // Collapsed content is not composed at all, rather than composed and hidden.
        if (expanded) content()
    }
}

/** 键值行：左标签右取值；取值为空则整行不显示。有 [onClick] 时取值显示为链接色。 */
@Composable
fun FieldRow(label: String, value: String?, onClick: (() -> Unit)? = null) {
    // Null, empty and whitespace-only values hide the label as well, so a card with every field
    // missing shows only its header.
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The fixed 76dp label column lines up the values across rows.
        Text(label, Modifier.width(76.dp), color = Zhen.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
        Text(
            value,
            Modifier.weight(1f).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            color = if (onClick != null) Zhen.seal else Zhen.ink,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/** 小胶囊标签。 */
@Composable
fun CardPill(text: String, color: Color = Zhen.ink2, bg: Color = Zhen.pill2) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 灰色小字：空列表提示、免责声明等。 */
@Composable
fun CardNote(text: String) {
    if (text.isNotBlank()) Text(text, color = Zhen.ink3, fontSize = 11.5.sp, lineHeight = 16.sp)
}

/** 监控按钮：读 [LocalWatchCompany]；没有宿主或企业名为空时不显示。 */
@Composable
fun WatchCompanyButton(company: String) {
    // Without a provider the button is simply absent, and the same happens for a blank company
    // name.
    val handler = LocalWatchCompany.current ?: return
    if (company.isBlank()) return
    // The status is read from the handler on every composition and decides both the label and the
    // colour.
    val status = handler.statusOf(company)
    val (label, color) = when (status) {
        WatchButtonStatus.IDLE -> "+ 监控" to Zhen.seal
        WatchButtonStatus.SUBMITTING -> "提交中…" to Zhen.ink3
        WatchButtonStatus.WATCHED -> "已监控" to Zhen.success
    }
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Zhen.pill2)
            .clickable(enabled = status == WatchButtonStatus.IDLE) { handler.watch(company) }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 用系统应用打开链接（ACTION_VIEW）；没有能打开的应用时提示。 */
fun openUrl(context: Context, url: String) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an
        // Activity. Any exception from startActivity, such as no app being able to handle the
        // link, is caught and shown as a short toast.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show() }
}

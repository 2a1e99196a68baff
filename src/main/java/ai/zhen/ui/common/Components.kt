/*
 * Shared Compose pieces for the app's screens, drawing every color, shape and font from Zhen. Most
 * pieces are stateless: they render the strings they are given and pass taps straight to the
 * caller's callbacks, so the caller decides what happens next, such as hiding a card. Only
 * UserInputCard keeps a local draft, and ChoiceChips keeps its scroll position. LoadedList picks
 * one of three layouts: a spinner, a full-page error with retry, or a list. countUnverified counts
 * the same marker text that UnverifiedChip labels.
 */
package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 真 · 公共组件。全部走 Zhen.* 令牌。

/** 合规底线 —— 轻提示。 */
@Composable
fun ComplianceBanner(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any size or offset it sets applies
    // outside this strip's fill, background and padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Zhen.grouped)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Icon(Icons.Filled.VerifiedUser, null,
            Modifier.size(14.dp),
            Zhen.green,
        )
        Text(
            "仅公开数据 · 标注来源 · 不发币 / 无收益承诺",
            color = Zhen.ink2, fontSize = 12.sp,
        )
    }
}

/** 待核实徽标数。0 不显示。 */
@Composable
fun UnverifiedChip(count: Int, modifier: Modifier = Modifier) {
    // An early return emits nothing, so a count of zero or less leaves no empty pill in the
    // layout. A count of 3 renders the label ending in "· 3".
    if (count <= 0) return
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Zhen.amberBg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            "待核实 · $count",
            color = Zhen.amber, fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** 审批卡 —— 展示待审批的工具 + 原因，用户点批准/拒绝。 */
@Composable
fun ApprovalCard(
    toolName: String,
    reason: String,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Zhen.cardShape)
            .background(Zhen.grouped)
            .border(1.dp, Zhen.line, Zhen.cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("需要你的批准", color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("工具：$toolName", color = Zhen.ink, fontSize = 14.sp)
        // A reason that is empty or only whitespace skips the Markdown block, leaving just the
        // title, the tool name and the two buttons.
        if (reason.isNotBlank()) MarkdownText(reason)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The card keeps no state and does not hide itself after a tap. It stays on screen
            // until the caller stops composing it, so repeated taps reach onApprove or onReject
            // again.
            PillButton("批准", true, onApprove)
            PillButton("拒绝", false, onReject)
        }
    }
}

/** 输入卡 —— 展示追问 + 快捷回复选项；
 *  没有选项则出输入框 + 提交。 */
@Composable
fun UserInputCard(
    prompt: String,
    options: List<String>,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered draft survives recomposition but lives only as long as this card stays at its
    // place in the composition.
    var text by remember { mutableStateOf("") }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Zhen.cardShape)
            .background(Zhen.grouped)
            .border(1.dp, Zhen.line, Zhen.cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("需要你补充信息", color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        MarkdownText(prompt)
        // When options exist, each becomes a full-width secondary button that submits its own text
        // at once, and no free-text field is shown.
        if (options.isNotEmpty()) {
            options.forEach { opt ->
                PillButton(opt, false, { onSubmit(opt) }, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Zhen.white)
                    .border(1.dp, Zhen.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The placeholder appears only while the draft is empty and disappears with the
                // first character typed.
                if (text.isEmpty()) {
                    Text("你的回答", color = Zhen.place, fontSize = 14.sp)
                }
                BasicTextField(
                    value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Zhen.ink, fontSize = 14.sp),
                )
            }
            // Blank drafts are ignored. For example, "  " sends nothing. Non-blank text is sent as
            // typed, without trimming, and then cleared so the field is ready for another answer.
            PillButton("提交", true, {
                if (text.isNotBlank()) { onSubmit(text); text = "" }
            })
        }
    }
}

/** 小按钮：filled=主按钮（PrimaryButton），否则次按钮（SecondaryButton）。 */
@Composable
fun PillButton(
    label: String,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Both branches use the Medium size and forward enabled, so filled chooses only the visual
    // style.
    if (filled) {
        PrimaryButton(label, onClick, modifier = modifier, enabled = enabled, size = ZhenButtonSize.Medium)
    } else {
        SecondaryButton(label, onClick, modifier = modifier, enabled = enabled, size = ZhenButtonSize.Medium)
    }
}

/** 计数工具：统计文本中"待核实"出现的次数。 */
fun countUnverified(vararg texts: String?): Int =
    texts.filterNotNull().sumOf {
        Regex("待核实").findAll(it).count()
    }

/**
 * 极简空状态：一个图标容器 + 标题 + 正文 + 可选一个行动入口。
 * [fillAvailable] 为 true 时占满并居中，否则只占满宽度、顶部对齐。
 */
@Composable
fun ZhenEmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    iconTint: Color = Zhen.ink3,
    ctaLabel: String? = null,
    onCta: (() -> Unit)? = null,
    fillAvailable: Boolean = true,
) {
    // The sizing modifier comes before the padding, so the 40dp padding sits inside the filled
    // area rather than around it.
    Column(
        modifier = modifier
            .then(if (fillAvailable) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
            .padding(40.dp),
        verticalArrangement = if (fillAvailable) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Zhen.pill2)
                .border(1.dp, Zhen.line, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(30.dp), iconTint) }

        Spacer(Modifier.height(22.dp))
        Text(
            text = title,
            color = Zhen.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Zhen.hero,
            letterSpacing = 0.3.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = body,
            color = Zhen.ink3,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // The action button needs both a label and a callback. Passing only one of them shows
        // nothing.
        if (ctaLabel != null && onCta != null) {
            Spacer(Modifier.height(24.dp))
            PrimaryButton(ctaLabel, onCta, size = ZhenButtonSize.Medium)
        }
    }
}

/**
 * 内联错误行 —— 原地提示错误的轻提示，用 danger 色。
 */
@Composable
fun InlineErrorRow(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Zhen.dangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon and the text share the danger color, and the text wraps onto more lines for
        // long messages.
        Icon(Icons.Filled.ErrorOutline, null, Modifier.size(16.dp), Zhen.danger)
        Text(message, color = Zhen.danger, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * 加载 / 出错 / 列表：加载中整页转圈；还没有数据时出错整页显示重试；
 * 否则是列表，出错时列表顶上多一条内联错误。
 */
@Composable
fun LoadedList(loading: Boolean, error: String?, hasData: Boolean, onRetry: () -> Unit, content: LazyListScope.() -> Unit) {
    // The order of the branches matters: loading wins even when there is an error or data. A
    // full-page error appears only when there is no data. With loading=false, error="timeout" and
    // hasData=true, the result is a list with an inline error row above the content.
    when {
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Zhen.ink)
        }
        error != null && !hasData -> ZhenEmptyState(
            icon = Icons.Filled.ErrorOutline, title = "加载失败", body = error,
            ctaLabel = "重试", onCta = onRetry, iconTint = Zhen.danger,
        )
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error item is added before the caller's items, so it always stays first in the
            // list. The content builder runs in the same LazyColumn scope.
            error?.let { item { InlineErrorRow(it) } }
            content()
        }
    }
}

/** 单选胶囊：可横向滚动，选中黑底白字；点未选中的一项把它的键交给 [onPick]。 */
@Composable
fun ChoiceChips(options: List<Pair<String, String>>, selected: String, enabled: Boolean = true, onPick: (String) -> Unit) {
    // The remembered scroll state keeps the row's position across recompositions.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label) ->
            val on = key == selected
            // Keys are compared by equality with selected. If two options share a key, both show
            // as selected. If no key matches, none do.
            Text(
                label,
                Modifier.background(if (on) Zhen.black else Zhen.pill, Zhen.pillShape)
                    .clickable(enabled = enabled && !on) { onPick(key) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (on) Zhen.white else Zhen.ink2, fontSize = 12.5.sp,
            )
        }
    }
}

/*
 * Shows the plan and credit balance held in the repository's billing flow, and asks the repository
 * to refresh it when the screen opens and on each retry. The figures always come from that flow,
 * not from refreshBilling's return. A refresh failure message is kept in local state. The view
 * depends on both values: with no billing and an error it shows a retry screen, with no billing
 * alone a spinner, and with any billing held the card, plus an error row above it when a refresh
 * failed.
 */
package ai.zhen.ui.billing

import ai.zhen.data.ZhenRepository
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.InlineErrorRow
import ai.zhen.ui.common.ZhenEmptyState
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 我的额度 / 订阅：the plan and credits the server reports, refreshed on open. No purchase here. */
@Composable
fun BillingScreen(repo: ZhenRepository, onBack: () -> Unit) {
    val billing by repo.billing.collectAsStateWithLifecycle()
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button. As the LaunchedEffect key, each change cancels any running
    // refresh and starts a new one.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        // Cleared first so a retry hides the old failure while the new attempt runs.
        error = null
        runCatching { repo.refreshBilling() }.onFailure { e -> error = e.message ?: "加载失败" }
    }
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("我的额度", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // Copied into a local val so the smart cast to non-null holds in the else branch; a
        // delegated property cannot be smart cast.
        val b = billing
        when {
            b == null && error != null -> ZhenEmptyState(
                icon = Icons.Filled.ErrorOutline, title = "加载失败", body = error.orEmpty(),
                ctaLabel = "重试", onCta = { attempt++ }, iconTint = Zhen.danger,
            )
            b == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Zhen.ink) }
            else -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // When a refresh fails while billing is already held, the old figures stay and the
                // error shows above them.
                error?.let { InlineErrorRow(it) }
                Column(
                    Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("当前套餐 · ${b.tierLabel}", color = Zhen.ink3, fontSize = 13.sp)
                    Text(
                        if (b.unlimited) "不限额度" else "${formatCredits(b.remaining)} 智点",
                        color = Zhen.ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, fontFamily = Zhen.hero,
                    )
                    // Unlimited plans show no reset line. Otherwise a missing resetAt means the
                    // credits do not reset on their own.
                    if (!b.unlimited) Text(b.resetAt?.let { "额度重置：${formatResetDate(it)}" } ?: "额度不自动重置", color = Zhen.ink3, fontSize = 13.sp)
                }
                Text("智点用于对话与文件生成，用量以服务端记录为准。", color = Zhen.ink3, fontSize = 12.sp)
            }
        }
    }
}

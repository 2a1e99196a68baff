/*
 * Lists agents on one screen. Flagship wizard cards start a new plan from a company name typed
 * into the view model's state, other rows continue earlier wizard threads, and a final group
 * covers the remaining agents. Starting actions go through the view model with onOpenChat handed
 * along and are gated on the state's busy flag, while continuing a thread calls onOpenChat
 * directly. The agent list comes from Verticals, not from the view model.
 */
package ai.zhen.ui.templates

import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.GroupLabel
import ai.zhen.ui.common.InlineErrorRow
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 智能体商城：旗舰「智改链改」向导（填企业名称开新方案，或继续已有方案）+ 其他智能体（从种子开对话）。 */
@Composable
fun TemplateCenterScreen(viewModel: TemplateCenterViewModel, onBack: () -> Unit, onOpenChat: (String, String?) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The static shelf agents are split into flagship ones, each drawn as a wizard card, and the
    // rest, listed under more agents; order within each group follows shelfAgents.
    val (flagships, others) = Verticals.shelfAgents().partition { it.flagship }
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("智能体商城", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every flagship card shares the same company name field, error and busy flag from the
            // view model state.
            items(flagships, key = { it.id }) { t ->
                Column(
                    Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(t.name, color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(t.tagline, color = Zhen.ink3, fontSize = 13.sp)
                    OutlinedTextField(
                        value = state.companyName, onValueChange = viewModel::onCompanyChange,
                        modifier = Modifier.fillMaxWidth(), label = { Text("企业名称") },
                        singleLine = true, shape = Zhen.cardShape,
                    )
                    state.error?.let { InlineErrorRow(it) }
                    // onOpenChat is handed to startWizard rather than called here, and the button
                    // is disabled while the state is busy.
                    PrimaryButton("开始智改链改", { viewModel.startWizard(onOpenChat) }, Modifier.fillMaxWidth(), enabled = !state.busy)
                }
            }
            // A spinner item shows while loading, placed after the flagship cards.
            if (state.loading) item { CircularProgressIndicator(Modifier.size(24.dp), color = Zhen.ink) }
            if (state.wizardThreads.isNotEmpty()) item { GroupLabel("继续已有方案") }
            // Existing wizard threads open their chat directly, without going through the view
            // model; their row has no subtitle and an empty icon slot.
            items(state.wizardThreads, key = { it.id }) { th ->
                AgentRow(th.title, null, "继续", Modifier.clickable { onOpenChat(th.id, th.title) }) {}
            }
            item { GroupLabel("更多智能体") }
            items(others, key = { it.id }) { t ->
                AgentRow(t.name, t.tagline, agentBadgeLabel(t), Modifier.clickable(enabled = !state.busy) { viewModel.startVertical(t, onOpenChat) }) {
                    Icon(t.icon, null, Modifier.size(20.dp), tint = Zhen.ink)
                }
            }
        }
    }
}

/**
 * A card row with an icon slot, a one-line title, an optional two-line subtitle and a badge at the
 * end. The caller's modifier is applied after the glass background and before the padding, so its
 * click area covers the whole card.
 */
@Composable
private fun AgentRow(title: String, subtitle: String?, badge: String, modifier: Modifier, icon: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).then(modifier).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        icon()
        Column(Modifier.weight(1f)) {
            Text(title, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, color = Zhen.ink3, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
        Text(badge, color = Zhen.seal, fontSize = 12.sp)
    }
}

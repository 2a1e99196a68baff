/*
 * Shows an enterprise's members with a form to add one by account ID, driven by the view model's
 * state. Local state tracks which member is open and what the add form holds. All write controls
 * are disabled while the view model reports busy, matching the way it drops overlapping writes.
 */
package ai.zhen.ui.enterprise

import ai.zhen.domain.model.EnterpriseMemberDto
import ai.zhen.ui.common.ChoiceChips
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.LoadedList
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// 角色与首页权限判断用的取值一致；member 只能查看。
private val ROLES = listOf("owner" to "所有者", "project_lead" to "项目负责人", "reviewer" to "审阅人", "member" to "成员")

/**
 * An unknown role shows its raw value, so auditor shows as auditor.
 */
private fun roleLabel(role: String) = ROLES.firstOrNull { it.first == role }?.second ?: role

// 企业成员：列表、点开改角色/停用启用、底部按账号 ID 添加。
@Composable
fun MembersScreen(viewModel: EnterpriseMembersViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the actorId of the open member, or null when none is open. Keeping a single ID means
    // opening one member closes the previous one.
    var open by remember { mutableStateOf<String?>(null) }
    // The add form's inputs live in remember rather than the view model, so they reset when the
    // screen leaves composition. The role starts at member.
    var actorId by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("member") }
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("企业成员", Modifier.weight(1f), color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        LoadedList(state.loading, state.error, hasData = state.members.isNotEmpty(), onRetry = viewModel::load) {
            item { Text("成员 · ${state.members.size}", color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            // Keying items by actorId keeps each card and its open state tied to its member when
            // the list reloads after a write.
            items(state.members, key = { it.actorId }) { m ->
                MemberCard(m, open == m.actorId, !state.busy, onToggle = { open = if (open == m.actorId) null else m.actorId }) { r, s ->
                    viewModel.update(m.actorId, r, s)
                }
            }
            item {
                Column(
                    Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("添加成员", color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = actorId, onValueChange = { actorId = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("成员账号 ID") }, singleLine = true, shape = Zhen.cardShape,
                    )
                    ChoiceChips(ROLES, role) { role = it }
                    // The field clears as soon as add is called, before the write finishes, so
                    // after a failed add the ID must be typed again. The button needs a non-blank
                    // ID and no write running.
                    PrimaryButton("确认添加", {
                        viewModel.add(actorId, role)
                        actorId = ""
                    }, enabled = !state.busy && actorId.isNotBlank(), size = ZhenButtonSize.Small)
                }
            }
        }
    }
}

/**
 * One member's card: a tappable header with the ID, role label and status, and, when expanded, the
 * role and status controls, which are greyed out unless idle.
 */
@Composable
private fun MemberCard(
    m: EnterpriseMemberDto,
    expanded: Boolean,
    idle: Boolean,
    onToggle: () -> Unit,
    onChange: (role: String?, status: String?) -> Unit,
) {
    // Any status other than the exact string active counts as disabled, both in the label and in
    // which action the button offers.
    val active = m.status == "active"
    Column(
        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
            Text(m.actorId, Modifier.weight(1f), color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text("${roleLabel(m.role)} · ${if (active) "正常" else "已停用"}", color = if (active) Zhen.ink3 else Zhen.danger, fontSize = 12.sp)
        }
        // Only the opened member shows its controls, so one tap never changes the wrong row.
        if (expanded) {
            // A chip sends only a role, with status null, and the button sends only a status, so
            // each tap changes one thing.
            ChoiceChips(ROLES, m.role, idle) { onChange(it, null) }
            SecondaryButton(if (active) "停用" else "启用", { onChange(null, if (active) "disabled" else "active") },
                enabled = idle, size = ZhenButtonSize.Small)
        }
    }
}

package ai.zhen.ui.monitor

import ai.zhen.data.remote.MonitorNotificationDto
import ai.zhen.data.remote.MonitorSubscriptionDto
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.InlineErrorRow
import ai.zhen.ui.common.PillButton
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.ZhenEmptyState
import ai.zhen.ui.common.ZhenTextButton
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.deliverable.fileTime
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// 企业监控：监控列表（添加 / 取消）与变动通知（标记已读），顶栏可立即扫描。
@Composable
fun MonitorScreen(viewModel: MonitorViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var company by rememberSaveable { mutableStateOf("") }
    // 添加成功后清空输入框。
    LaunchedEffect(state.addedTick) { if (state.addedTick > 0) company = "" }
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("企业监控", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            if (state.scanning) CircularProgressIndicator(Modifier.size(20.dp), color = Zhen.ink, strokeWidth = 2.dp)
            else CircleIconButton(Icons.Filled.Radar, "立即扫描", viewModel::scanNow, size = 36)
        }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("监控列表", state.tab == MonitorTab.WATCHLIST, { viewModel.selectTab(MonitorTab.WATCHLIST) })
            PillButton(if (state.unread > 0) "变动通知 ${state.unread}" else "变动通知", state.tab == MonitorTab.INBOX, { viewModel.selectTab(MonitorTab.INBOX) })
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            state.banner?.let { b ->
                item {
                    Row(
                        Modifier.fillMaxWidth().clip(Zhen.cardShape).background(Zhen.amberBg).padding(start = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(b, Modifier.weight(1f), color = Zhen.amber, fontSize = 13.sp)
                        CircleIconButton(Icons.Filled.Close, "关闭提示", viewModel::dismissBanner, size = 36, containerColor = Zhen.amberBg, tint = Zhen.amber)
                    }
                }
            }
            state.error?.let { item { InlineErrorRow(it) } }
            if (state.loading && state.subscriptions.isEmpty() && state.notifications.isEmpty()) {
                item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Zhen.ink) } }
            } else if (state.tab == MonitorTab.WATCHLIST) {
                item {
                    Column(
                        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        OutlinedTextField(company, { company = it }, Modifier.fillMaxWidth(), label = { Text("企业全称") },
                            singleLine = true, shape = Zhen.cardShape)
                        state.addError?.let { InlineErrorRow(it) }
                        PrimaryButton("加入监控", { viewModel.add(company) }, Modifier.fillMaxWidth(), enabled = !state.adding)
                    }
                }
                if (state.subscriptions.isEmpty()) item {
                    ZhenEmptyState(Icons.Filled.Radar, "还没有监控的企业", "加入后每天比对工商登记信息，有变动会通知你。", fillAvailable = false)
                }
                items(state.subscriptions, key = { it.id }) { SubscriptionCard(it) { viewModel.remove(it.id) } }
            } else {
                if (state.unread > 0) item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${state.unread} 条未读", Modifier.weight(1f), color = Zhen.ink3, fontSize = 13.sp)
                        ZhenTextButton("全部已读", { viewModel.markRead() })
                    }
                }
                if (state.notifications.isEmpty()) item {
                    ZhenEmptyState(Icons.Filled.NotificationsNone, "暂无变动通知", "监控的企业工商信息有变动时会出现在这里。", fillAvailable = false)
                }
                items(state.notifications, key = { it.id }) { n -> NotificationCard(n) { viewModel.markRead(listOf(n.id)) } }
            }
        }
    }
}

@Composable
private fun SubscriptionCard(sub: MonitorSubscriptionDto, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(sub.companyName, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            sub.creditCode?.let { Text(it, color = Zhen.ink3, fontSize = 12.sp) }
            Text(sub.lastScanAt?.let { "上次扫描 " + fileTime(it) } ?: "尚未扫描", color = Zhen.ink4, fontSize = 12.sp)
            sub.lastError?.let { Text(it, color = Zhen.danger, fontSize = 12.sp) }
        }
        ZhenTextButton("取消监控", onRemove)
    }
}

// 通知卡片：未读有红点，点一下标记已读；逐条列出变动。
@Composable
private fun NotificationCard(n: MonitorNotificationDto, onRead: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).clickable(enabled = !n.read, onClick = onRead).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!n.read) Box(Modifier.size(8.dp).clip(Zhen.circleShape).background(Zhen.seal))
            Text(n.companyName, Modifier.weight(1f), color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(fileTime(n.createdAt), color = Zhen.ink4, fontSize = 12.sp)
        }
        n.changes.forEach { c ->
            Text(
                "${c.label}：" + (if (c.oldValue.isBlank()) c.newValue else "${c.oldValue} → ${c.newValue}"),
                color = Zhen.ink2, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

/*
 * Builds the settings screen in Compose. The main composable reads one state snapshot from the
 * view model and lays out the account, proactive-reminder, app and legal groups, passing
 * navigation and logout to caller lambdas. Each reminder row is its own private composable with
 * remembered toggle state, seeded from stored preferences and live permission checks, and re-read
 * on every ON_RESUME so changes made in system settings show when the user returns. Toggles write
 * the preference first and then start or stop background work, so the stored flag and the running
 * job agree. Update dialogs and error toasts are hosted after the scrolling column.
 */
package ai.zhen.ui.settings

import ai.zhen.ZhenApp
import ai.zhen.data.BatteryOptimization
import ai.zhen.data.IntentPrefs
import ai.zhen.data.location.LocationWorker
import ai.zhen.data.notifications.ProactiveController
import ai.zhen.ui.billing.formatCredits
import ai.zhen.ui.billing.formatResetDate
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.GroupCard
import ai.zhen.ui.common.GroupLabel
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.SettingRow
import ai.zhen.ui.common.ToastHost
import ai.zhen.ui.theme.Zhen
import ai.zhen.ui.update.UpdateController
import ai.zhen.ui.update.UpdateDialogHost
import android.Manifest
import android.content.Intent
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onClose: () -> Unit,
    onLoggedOut: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenPlaces: () -> Unit = {},
    onOpenLegalIndex: () -> Unit = {},
    updateController: UpdateController,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and
    // every state field read below recomposes the screen when the snapshot changes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Avatar letter is the username's first character, uppercased, so "alice" gives "A". An empty
    // username falls back to a fixed character. A username of only spaces yields a blank letter
    // while displayName falls back, because the two checks differ (firstOrNull versus ifBlank).
    val initial = state.username.firstOrNull()?.let { "$it".uppercase() } ?: "示"
    val displayName = state.username.ifBlank { "示例科技 用户" }

    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.Filled.Close, "关闭", onClose)
            Text(
                "设置",
                modifier = Modifier.weight(1f),
                color = Zhen.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Fixed trailing spacer opposite the close button; the title's weight(1f) takes the
            // width left between them.
            Spacer(Modifier.size(40.dp))
        }

        // Only this inner column scrolls; the top bar sits outside it and stays pinned.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ── 账户信息 ─────────────────────────────────────────────────
            Column(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(76.dp).clip(CircleShape)
                        .background(Zhen.black)
                        .border(1.5.dp, Zhen.seal.copy(alpha = 0.5f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(initial, color = Zhen.white, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    displayName, color = Zhen.ink, fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = Zhen.hero, letterSpacing = 0.3.sp,
                )
            }

            // ── 帐户 ─────────────────────────────────────────────────────
            GroupLabel("帐户")
            GroupCard(Modifier.padding(horizontal = 14.dp)) {
                // 智点（用量）：非无限套餐才显示
                val billing = state.billing
                // The credits row shows while billing is still null (loading) and for tiers that
                // are not unlimited. It is hidden only once billing has loaded and is unlimited.
                // Its divider is inside the branch so hiding the row leaves no doubled divider.
                if (billing == null || !billing.unlimited) {
                    // Loaded billing reads as formatted remaining credits plus the tier label;
                    // null billing shows a loading text instead.
                    val creditsValue = billing?.let { "${formatCredits(it.remaining)} 智点 · ${it.tierLabel}" } ?: "加载中…"
                    // The hint is null when billing or resetAt is null, so the row then carries no
                    // reset line.
                    val creditsHint = billing?.resetAt?.let { "额度重置：${formatResetDate(it)}" }
                    SettingRow(Icons.Filled.Bolt, "我的额度", hint = creditsHint, value = creditsValue) { onOpenBilling() }
                    HairlineDivider(52)
                }
                // 订阅（套餐层级）：所有用户都可见
                SettingRow(Icons.Outlined.WorkspacePremium, "订阅", value = billing?.tierLabel ?: "—") { onOpenBilling() }
                HairlineDivider(52)
                // Hint priority: a managed server wins, then a non-blank URL shown as is, else
                // "not connected". The value depends only on managedServer, so an unmanaged setup
                // with a blank URL reads "self-hosted" with a "not connected" hint.
                SettingRow(Icons.Outlined.Dns, "服务器",
                    hint = when {
                        state.managedServer -> "示例科技云 · 已连接"
                        state.serverUrl.isNotBlank() -> state.serverUrl
                        else -> "未连接"
                    },
                    value = if (state.managedServer) "官方云" else "自建",
                    showChevron = false,
                )
            }

            // ── 主动提醒 ─────────────────────────────────────────────
            GroupLabel("主动提醒")
            GroupCard(Modifier.padding(horizontal = 14.dp)) {
                IntentReminderRow()  // 通知使用权
                HairlineDivider(52)
                DigestFrequencyRow() // 简报频率：点击循环切换
                HairlineDivider(52)
                // 数据采集源（默认折叠，点开展开）
                var sourcesExpanded by remember { mutableStateOf(false) }
                SettingRow(
                    icon = Icons.Outlined.Extension,
                    label = "更多提醒来源",
                    hint = "短信 · 未接来电 · 位置",
                    trailing = {
                        Text(
                            if (sourcesExpanded) "收起 ▴" else "展开 ▾",
                            color = Zhen.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        )
                    },
                    showChevron = false,
                    onClick = { sourcesExpanded = !sourcesExpanded },
                )
                // While collapsed, the source rows are not composed at all, so their permission
                // launchers and resume observers exist only while expanded.
                if (sourcesExpanded) {
                    HairlineDivider(52)
                    // The preference is reached through getter and setter lambdas so one shared
                    // row composable can back any boolean flag on IntentPrefs.
                    RuntimePermissionToggleRow(
                        icon = Icons.Outlined.Sms, label = "读取短信",
                        permission = Manifest.permission.RECEIVE_SMS,
                        getEnabled = { it.smsCollectionEnabled },
                        setEnabled = { p, on -> p.smsCollectionEnabled = on },
                        onHint = "分析验证码/银行/快递短信,主动提醒",
                    )
                    HairlineDivider(52)
                    RuntimePermissionToggleRow(
                        icon = Icons.Outlined.Call, label = "未接来电",
                        permission = Manifest.permission.READ_PHONE_STATE,
                        getEnabled = { it.callCollectionEnabled },
                        setEnabled = { p, on -> p.callCollectionEnabled = on },
                        onHint = "记录未接来电,提醒你回电",
                    )
                    HairlineDivider(52)
                    // Location uses its own row because it asks for two permissions at once and
                    // must start or stop a worker.
                    LocationReminderRow() // 位置提醒（自带权限申请）
                    HairlineDivider(52)
                    // 我的地点：定义家/公司等触发位置
                    SettingRow(
                        Icons.Outlined.Place, "我的地点",
                        hint = "定义家/公司，到达时自动提醒",
                        onClick = onOpenPlaces,
                    )
                }
                // This divider sits outside the expandable branch, so the background row is
                // separated whether the sources are open or closed.
                HairlineDivider(52)
                BackgroundRunRow()
            }

            // ── 应用设置 ─────────────────────────────────────────────────
            GroupLabel("应用设置")
            GroupCard(Modifier.padding(horizontal = 14.dp)) {
                // The result of the check is shown by UpdateDialogHost at the bottom of this
                // composable.
                SettingRow(Icons.Outlined.SystemUpdate, "检查更新",
                    hint = "当前版本 v1.0.104",
                    onClick = { updateController.check(true) })
            }

            // ── 服务协议与合规 ───────────────────────
            GroupLabel("服务协议与合规")
            GroupCard(Modifier.padding(horizontal = 14.dp)) {
                SettingRow(Icons.Outlined.Description, "服务协议与合规") { onOpenLegalIndex() }
            }

            Spacer(Modifier.height(24.dp))
            GroupCard(Modifier.padding(horizontal = 14.dp)) {
                // onLoggedOut is passed into logout as a callback, so the view model decides when
                // navigation away happens.
                SettingRow(Icons.Outlined.Logout, "退出登录", showChevron = false) { viewModel.logout(onLoggedOut) }
            }
            Spacer(Modifier.height(28.dp).navigationBarsPadding())
        }
    }
    // Both hosts come after the main Column, so anything they show draws over the settings
    // content; toasts come from viewModel.errors.
    UpdateDialogHost(updateController)
    ToastHost(viewModel.errors)
}

// 简报频率：点击循环切换（3/6/24/0关闭），改后同步后台任务
@Composable
private fun DigestFrequencyRow() {
    val context = LocalContext.current
    val prefs = remember { IntentPrefs(context) }
    // Hours are read from prefs once per composition and are not refreshed on resume, unlike the
    // permission rows.
    var hours by remember { mutableStateOf(prefs.digestFrequencyHours) }
    // Cycle order is 3 → 6 → 24 → 0 (off) → 3, with the index wrapping by modulo.
    val cycle = listOf(3, 6, 24, 0)
    val label = digestLabel(hours)
    val hint = "当前：$label" + if (hours == 0) " · 仅手动分析（点击切换）" else " · 点击切换"
    // A stored value not in the cycle (for example 12) gives indexOf -1, which is treated as index
    // 1, so the next tap selects index 2, which is 24. The new value is stored before sync runs,
    // so the background schedule is synced after the change is written.
    SettingRow(
        icon = Icons.Outlined.Schedule,
        label = "简报频率",
        hint = hint,
        showChevron = false,
        onClick = {
            val idx = cycle.indexOf(hours).let { if (it < 0) 1 else it }
            hours = cycle[(idx + 1) % cycle.size]
            prefs.digestFrequencyHours = hours
            // 按新频率同步后台任务
            ProactiveController.sync(context)
        },
    )
}

/**
 * 0 maps to "off", 24 to "daily", and every other value is formatted numerically, so 6 gives "每 6
 * 小时".
 */
private fun digestLabel(hours: Int): String = when (hours) { 0 -> "关闭"; 24 -> "每天"; else -> "每 $hours 小时" }

// 后台运行（电池优化白名单）：未允许时点击发起豁免请求
@Composable
private fun BackgroundRunRow() {
    val context = LocalContext.current
    // Initial exemption state; the user grants it in a system dialog outside the app, so it has to
    // be re-read later.
    var exempt by remember { mutableStateOf(BatteryOptimization.isIgnoring(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner removes the old observer and adds a fresh one.
    // ON_RESUME re-checks the exemption after the user comes back from the system prompt.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) exempt = BatteryOptimization.isIgnoring(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val hint = if (exempt) "已允许 · 凿能在后台稳定守护待办" else "建议开启 · 否则系统可能中断后台整理"
    // Once exempt, onClick is null and the chevron is hidden, so the row only reports status.
    SettingRow(
        icon = Icons.Filled.Bolt,
        label = "允许后台运行",
        hint = hint,
        showChevron = !exempt,
        onClick = if (exempt) null else {
            {
                // A null request intent makes the tap a no-op. runCatching swallows a failed
                // start. NEW_TASK lets the start work even when the context is not an Activity.
                val intent = BatteryOptimization.requestIntent(context)
                if (intent != null) runCatching {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        },
    )
}

// 运行时权限开关：权限在此申请;onHint说明采集后用途
@Composable
private fun RuntimePermissionToggleRow(
    icon: ImageVector, label: String, permission: String,
    getEnabled: (IntentPrefs) -> Boolean,
    setEnabled: (IntentPrefs, Boolean) -> Unit,
    onHint: String,
) {
    val context = LocalContext.current
    // Prefs come from the application container and are remembered, so the same instance is used
    // across recompositions.
    val prefs = remember {
        (context.applicationContext as ZhenApp).container.intentPrefs
    }
    // Two separate states: the stored preference and the live grant. The switch and hint show only
    // their conjunction, so a stored "on" without permission reads as off.
    var enabled by remember { mutableStateOf(getEnabled(prefs)) }
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    // The permission result is written straight into the preference. Denying stores false, and
    // granting turns the source on with no second tap.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        granted = ok
        setEnabled(prefs, ok)
        enabled = ok
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                // On resume a revoked permission forces the visible switch off, but the stored
                // preference is not rewritten. If permission is granted again while the flag is
                // still true, the switch shows on again.
                enabled = getEnabled(prefs) && granted  // 授权被收回时开关跟着归零
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    SettingRow(
        icon = icon, label = label,
        hint = if (enabled && granted) "已开启 · $onHint" else onHint,
        trailing = {
            Switch(
                checked = enabled && granted,
                onCheckedChange = { on ->
                    if (on) {
                        // The live permission is checked here rather than the granted state, which
                        // may be stale until the next resume. The launcher is used only when
                        // permission is actually missing.
                        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                            setEnabled(prefs, true); enabled = true
                        }
                        else launcher.launch(permission)
                    } else { setEnabled(prefs, false); enabled = false }
                },
            )
        },
        showChevron = false,
    )
}

/**
 * Notification listener access is a special access, not a runtime permission, so it is detected by
 * this package appearing in the enabled listener list.
 */
private fun notificationAccessGranted(context: Context): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

// 位置提醒：系统授权即开启,直接请求粗/精定位;后台始终定位须在系统设置单独允许,卡片提示
@Composable
private fun LocationReminderRow() {
    val context = LocalContext.current
    val prefs = remember { (context.applicationContext as ZhenApp).container.intentPrefs }
    var enabled by remember { mutableStateOf(prefs.locationCollectionEnabled) }
    var granted by remember { mutableStateOf(LocationWorker.hasLocationPermission(context)) }
    // Any granted entry counts, so approximate-only location (coarse granted, fine denied) still
    // enables the reminder. The worker starts only when something was granted, and the stored flag
    // follows the result either way.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        granted = result.values.any { it }
        prefs.locationCollectionEnabled = granted  // 授权结果直接决定开关
        enabled = granted
        if (granted) LocationWorker.start(context)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = LocationWorker.hasLocationPermission(context)
                // Same rule as the generic row: revoked permission hides the switch state without
                // clearing the stored flag.
                enabled = prefs.locationCollectionEnabled && granted
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    SettingRow(
        icon = Icons.Outlined.Place,
        label = "位置提醒",
        hint = if (enabled && granted) "已开启 · 到达家/公司等地点时主动提醒"
               else "到达家/公司时提醒(后台生效需在系统设置允许「始终」定位)",
        trailing = {
            Switch(
                checked = enabled && granted,
                onCheckedChange = { on ->
                    if (on) {
                        // With permission already held, the flag is stored before the worker
                        // starts; otherwise both fine and coarse are requested in one dialog and
                        // the launcher callback finishes the job.
                        if (LocationWorker.hasLocationPermission(context)) {
                            prefs.locationCollectionEnabled = true; enabled = true
                            LocationWorker.start(context)
                        } else {
                            launcher.launch(arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION))
                        }
                    } else {
                        // Turning off clears the flag and stops the worker, whatever the
                        // permission state.
                        prefs.locationCollectionEnabled = false; enabled = false
                        LocationWorker.stop(context)
                    }
                },
            )
        },
        showChevron = false,
    )
}

@Composable
private fun IntentReminderRow() {
    val context = LocalContext.current
    val prefs = remember { (context.applicationContext as ZhenApp).container.intentPrefs }
    // Unlike the other rows, the switch here reflects the stored preference alone. Missing access
    // shows through the hint's middle "pending" state, not by unchecking the switch.
    var enabled by remember { mutableStateOf(prefs.notificationCollectionEnabled) }
    // 用户从系统设置返回后刷新授权状态
    var granted by remember { mutableStateOf(notificationAccessGranted(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = notificationAccessGranted(context)
                // Both values are reloaded on resume, so granting access in system settings moves
                // the hint from pending to on without a restart.
                enabled = prefs.notificationCollectionEnabled
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val hint = if (enabled && granted) "已开启 · 分析通知/短信生成主动提醒"
               else if (enabled && !granted) "待授权 · 请在系统设置开启「通知使用权」"
               else "关闭 · 开启后凿会分析你的通知，主动整理待办"
    SettingRow(
        icon = Icons.Outlined.NotificationsActive,
        label = "主动提醒",
        hint = hint,
        trailing = {
            Switch(
                checked = enabled,
                onCheckedChange = { on ->
                    prefs.notificationCollectionEnabled = on
                    enabled = on
                    // 开启但未授权时直接引导去系统设置开通知使用权
                    if (on && !notificationAccessGranted(context)) {
                        // Enabling without listener access opens the system listener settings; a
                        // failure to open them is swallowed and the preference stays on. On
                        // return, ON_RESUME refreshes granted.
                        runCatching {
                            context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                },
            )
        },
        showChevron = false,
    )
}

/*
 * Builds the home screen: a modal drawer around a column holding the top bar, the presence handoff
 * bar, one of two tab pages and a bottom nav that is dropped while the keyboard is up. State flows
 * from HomeViewModel are collected with lifecycle awareness, and every resume reloads the
 * enterprise home data and today's digest. Effects consume one-shot inputs: an error shown as a
 * toast and then cleared, a pending share taken and reset, and a presence focus cleared on entry.
 * User actions go back either to the view model or to the navigation callbacks the caller
 * supplies, and brief generation hands its output path to the file-actions host drawn last.
 */
package ai.zhen.ui.home

import ai.zhen.ZhenApp
import ai.zhen.ui.common.ComposerPill
import ai.zhen.ui.common.FileActionsHost
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.PresenceHandoffBar
import ai.zhen.ui.common.rememberComposerAttach
import ai.zhen.ui.common.rememberFileActions
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.nav.ShareInbox
import ai.zhen.ui.shell.DrawerActions
import ai.zhen.ui.shell.ShellState
import ai.zhen.ui.templates.AgentMarketSheet
import ai.zhen.ui.theme.Zhen

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stateless towards its caller apart from the callbacks: onOpenChat is handed both to
 * viewModel.newChat and to the handoff bar's resume, and onEnterpriseChanged is only forwarded
 * into viewModel.selectEnterprise, so the caller is notified when the view model decides to, not
 * when the tap happens.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    shellState: ShellState,
    drawerActions: DrawerActions,
    onOpenChat: (String, String?) -> Unit,
    onOpenIntent: () -> Unit,
    onOpenEnterpriseProfile: (String) -> Unit,
    onOpenEnterpriseMembers: (String) -> Unit,
    onOpenProject: (String, String) -> Unit,
    onOpenCashflow: () -> Unit,
    onEnterpriseChanged: () -> Unit,
) {
    // Starts closed; with gesturesEnabled tied to isOpen below, a swipe can close an open drawer
    // but cannot open a closed one, so the menu button is the only way in.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // While busy, quick-action rows stop accepting taps and the composer receives the same flag.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val generatingBrief by viewModel.generatingBrief.collectAsStateWithLifecycle()
    // Downloads requested through fileActions run viewModel.downloadFile with a relative path and
    // a destination; the prompts those requests raise are shown by FileActionsHost at the end of
    // this function.
    val fileActions = rememberFileActions(scope) { path, dest -> viewModel.downloadFile(path, dest) }
    val attachments by viewModel.attachments.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val restore by viewModel.restore.collectAsStateWithLifecycle()
    val todayDigest by viewModel.todayDigest.collectAsStateWithLifecycle()
    val enterprise by viewModel.enterprise.collectAsStateWithLifecycle()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed. A newly
    // added observer is replayed the events up to the current state, so ON_RESUME also fires on
    // first display and the initial load happens here, not in a separate effect.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.loadEnterpriseHome()
                viewModel.loadTodayDigest()
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Restarts whenever error changes; a non-null message is shown once and clearError is called
    // right after, so the same text is not toasted again on recomposition.
    LaunchedEffect(error) {
        error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    // This assumes the application object is a ZhenApp. `remember` does the lookup once, when the
    // screen first composes.
    val presence = remember { (context.applicationContext as ZhenApp).container.presence }
    // Clear the presence focus while on the home screen.
    LaunchedEffect(Unit) { presence.setFocus(null, null) }
    // Peers feed the handoff bar below, whose resume action opens a chat through onOpenChat.
    val peers by presence.peers.collectAsStateWithLifecycle()

    // A pending share from ShareInbox seeds the composer; a shared file uri is
    // imported on the IO dispatcher.
    val shared by ShareInbox.pending.collectAsStateWithLifecycle()
    // Resetting pending to null before acting marks the share as consumed; that reset changes
    // shared again, restarts this effect and the early return above ends it. Text and uri are
    // handled independently, and blank text is ignored. The import runs in the screen's scope
    // rather than this effect's, so the effect restarting does not cancel it.
    LaunchedEffect(shared) {
        val share = shared ?: return@LaunchedEffect
        ShareInbox.pending.value = null
        share.text?.let { if (it.isNotBlank()) viewModel.seedComposer(it) }
        share.uri?.let { uri -> scope.launch(Dispatchers.IO) { importSharedUri(context, uri, viewModel) } }
    }

    // The returned callback is what the composer's attach button calls; each picked file ends up
    // in viewModel.attach and then in the attachments flow read above.
    val onAddAttachment = rememberComposerAttach { name, mime, uri, bytes ->
        viewModel.attach(name, mime, uri, bytes)
    }

    // Agent market sheet visibility.
    var showAgentMarket by remember { mutableStateOf(false) }

    // Wrap drawer actions so choosing a destination also closes the drawer.
    val wrapped = drawerActions.copy(
        onNewChat = { scope.launch { drawerState.close() }; drawerActions.onNewChat() },
        onProjects = { scope.launch { drawerState.close() }; drawerActions.onProjects() },
        onTemplates = { scope.launch { drawerState.close() }; drawerActions.onTemplates() },
        onLibrary = { scope.launch { drawerState.close() }; drawerActions.onLibrary() },
        onSettings = { scope.launch { drawerState.close() }; drawerActions.onSettings() },
        onOpenThread = { thread -> scope.launch { drawerState.close() }; drawerActions.onOpenThread(thread) },
    )

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Color.Transparent) {
                // Only the drawer receives the wrapped actions; each wrapper launches close()
                // without waiting for it and calls the real action at once, so navigation does not
                // wait for the drawer animation.
                shellDrawerContent(shellState, wrapped)
            }
        },
    ) {
        // Vertical order is fixed: top bar, handoff bar, the weighted tab area, then the optional
        // bottom nav.
        Column(modifier = Modifier.fillMaxSize()) {
            GlassTopBar {
                // The top bar's new-chat button uses the unwrapped action, since the drawer is
                // closed whenever this bar can be tapped.
                HomeTopBar(
                    title = null,
                    onMenu = { scope.launch { drawerState.open() } },
                    onNewChat = drawerActions.onNewChat,
                )
            }
            PresenceHandoffBar(
                peers = peers,
                lastRoute = null,
                onResume = onOpenChat,
            )

            // Two pages, switched by the bottom nav: the enterprise workbench vs.
            // the conversation assistant.
            var homeTab by remember { mutableStateOf(HomeTab.Workbench) }
            // Hide the bottom nav while the keyboard is up.
            val imeVisible = WindowInsets.isImeVisible

            // weight(1f) gives this box all height left over by the bars, so when the bottom nav
            // is removed for the keyboard the page grows into its space.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each branch owns its own rememberScrollState, so switching tabs drops the other
                // branch and its scroll position starts at the top again on return.
                when (homeTab) {
                    // The whole workbench page scrolls as one column; it has no composer and does
                    // not depend on the keyboard.
                    HomeTab.Workbench -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                    ) {
                        Spacer(Modifier.height(28.dp))
                        Text(
                            "今天先看这几件事", color = Zhen.ink, fontSize = 26.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = Zhen.hero,
                            letterSpacing = 0.3.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "只展示系统真正掌握的企业事实，需要你决定的事项放在最前面。",
                            color = Zhen.ink3, fontSize = 13.sp, lineHeight = 20.sp,
                        )
                        Spacer(Modifier.height(20.dp))
                        // Enterprise selection, decisions, project transitions and retry all go to
                        // the view model; a generated brief's relative path is handed to
                        // fileActions.request, which starts the download flow hosted at the end of
                        // the screen.
                        EnterpriseTodaySection(
                            state = enterprise,
                            onSelectEnterprise = { id -> viewModel.selectEnterprise(id, onEnterpriseChanged) },
                            onOpenProfile = onOpenEnterpriseProfile,
                            onOpenMembers = onOpenEnterpriseMembers,
                            onDecision = viewModel::actOnEnterpriseDecision,
                            onProjectStatus = viewModel::transitionEnterpriseProject,
                            onOpenProject = onOpenProject,
                            onOpenCashflow = onOpenCashflow,
                            onOpenLibrary = drawerActions.onLibrary,
                            onGenerateBrief = { viewModel.generateBrief { relPath -> fileActions.request(relPath) } },
                            generatingBrief = generatingBrief,
                            onRetry = viewModel::loadEnterpriseHome,
                        )
                        Spacer(Modifier.height(24.dp))
                    }
                    // Split into a weighted scrolling column and the composer after it, so the
                    // composer stays pinned to the bottom of the tab area while the content above
                    // scrolls.
                    HomeTab.Assistant -> Column(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp),
                        ) {
                            Spacer(Modifier.height(28.dp))
                            Text(
                                "问我任何问题", color = Zhen.ink, fontSize = 26.sp,
                                fontWeight = FontWeight.SemiBold, fontFamily = Zhen.hero,
                                letterSpacing = 0.3.sp,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "联网检索 · 读写文档 · 数据分析 · 智改链改方案，直接说就行。",
                                color = Zhen.ink3, fontSize = 13.sp, lineHeight = 20.sp,
                            )
                            Spacer(Modifier.height(20.dp))
                            // Shows today's digest from the view model; tapping through leaves via
                            // onOpenIntent.
                            TodayReminderCard(
                                digest = todayDigest,
                                onOpenIntent = onOpenIntent,
                            )
                            // Quick-action list on a glass card.
                            Spacer(Modifier.height(20.dp))
                            Text(
                                "快捷开始", color = Zhen.ink3, fontSize = 12.sp,
                                fontWeight = FontWeight.Medium, letterSpacing = 0.4.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .zhenGlass(Zhen.cardShape, Zhen.glassStrong),
                            ) {
                                // A divider is drawn before every row except the first, so the
                                // four actions get three dividers between them.
                                QUICK_ACTIONS.forEachIndexed { i, qa ->
                                    if (i > 0) HairlineDivider(inset = 56)
                                    // Tapping sends the action's seed text, not its label, as the
                                    // first message of a new chat; the row is disabled while busy
                                    // so a second chat cannot be started meanwhile.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = !busy) { viewModel.newChat(qa.seed, onOpenChat) }
                                            .padding(horizontal = 16.dp, vertical = 14.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Box(
                                            Modifier
                                                .size(28.dp)
                                                .clip(Zhen.circleShape)
                                                .background(Zhen.pill),
                                            contentAlignment = Alignment.Center,
                                        ) { Icon(qa.icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = Zhen.ink) }
                                        Spacer(Modifier.width(14.dp))
                                        Text(qa.label, color = Zhen.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                        Text("›", color = Zhen.ink3, fontSize = 18.sp)
                                    }
                                }
                            }
                            // The composer after this column gets WindowInsets.ime, so it is the
                            // part that reacts to the keyboard while the nav bar is hidden.
                            Spacer(Modifier.height(8.dp))
                        }

                        // Composer pill (shared style).
                        ComposerPill(
                            onSend = { text -> viewModel.newChat(text, onOpenChat) },
                            busy = busy,
                            attachments = attachments,
                            onAddAttachment = onAddAttachment,
                            onRemoveAttachment = viewModel::removeAttachment,
                            onOpenAgents = { showAgentMarket = true },
                            restore = restore,
                            onRestoreConsumed = viewModel::consumeRestore,
                            windowInsets = WindowInsets.ime,
                        )
                    }
                }
            }

            // Bottom nav (hidden while the keyboard is up).
            if (!imeVisible) {
                // Changing homeTab recomposes the tab box above with the other branch.
                HomeBottomNav(selected = homeTab, onSelect = { homeTab = it })
            }
        }
    }

    // onPick always hides the sheet first. Flagship templates call the unwrapped onTemplates;
    // others start a chat with their seed and tag, and a non-flagship template with no seed only
    // closes the sheet.
    if (showAgentMarket) {
        AgentMarketSheet(
            onPick = { template ->
                showAgentMarket = false
                when {
                    // Flagship templates route to the template center.
                    template.flagship -> drawerActions.onTemplates()
                    // Others start a chat from their seed prompt, if they have one.
                    else -> template.seed?.let { viewModel.newChat(it, onOpenChat, template.tag) }
                }
            },
            onDismiss = { showAgentMarket = false },
        )
    }

    // Takes the same fileActions instance created at the top, so requests from the brief callback
    // are displayed here.
    FileActionsHost(fileActions)
}

/**
 * 底部导航：工作台 | 问助手。
 */
@Composable
private fun HomeBottomNav(selected: HomeTab, onSelect: (HomeTab) -> Unit) {
    // A 1 dp hairline sits above the row; navigationBarsPadding comes before height(58.dp) in the
    // chain, so the bar's total height is 1 dp plus 58 dp plus the system navigation inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Solid in-flow bar.
            .background(Zhen.glassBarSolid),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Zhen.glassHairline))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(58.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both items take weight(1f), splitting the width into equal halves; selecting only
            // reports the tab, and the caller owns the state.
            HomeNavItem("工作台", Icons.Outlined.GridView, selected == HomeTab.Workbench, Modifier.weight(1f)) {
                onSelect(HomeTab.Workbench)
            }
            HomeNavItem("问助手", Icons.AutoMirrored.Outlined.Chat, selected == HomeTab.Assistant, Modifier.weight(1f)) {
                onSelect(HomeTab.Assistant)
            }
        }
    }
}

/**
 * The column fills the item's full height and carries the click, so the whole half of the bar is
 * the tap target. Selection changes the tint from ink3 to ink and the weight to SemiBold, and the
 * label doubles as the icon's content description.
 */
@Composable
private fun HomeNavItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val tint = if (selected) Zhen.ink else Zhen.ink3
    Column(
        modifier = modifier.fillMaxHeight().clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.height(3.dp))
        Text(
            label, color = tint, fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * List order is display order; each entry holds an icon, the visible label and a separate longer
 * seed that becomes the opening chat message.
 */
private val QUICK_ACTIONS = listOf(
    QuickAction(Icons.Outlined.AccountBalance, "企业工商查询", "帮我做一次企业工商查询。请先问我要查询哪家企业，然后用公开数据整理工商信息并标注来源。"),
    QuickAction(Icons.AutoMirrored.Filled.MenuBook, "文档分析", "帮我分析文档。请让我用输入框左边的「+」上传 PDF/Word/Excel，然后你来总结要点、提取数据或按我的要求处理。"),
    QuickAction(Icons.Filled.Search, "查找资料", "帮我查找资料。请先问我需要研究的主题，然后联网检索并给出带来源的要点。"),
    QuickAction(Icons.Filled.Description, "数据报告", "帮我生成一份数据报告。请先问我数据主题与口径，然后分析并产出可下载的文档。"),
)

/*
 * Runs the app's navigation as a back stack of routes kept in a ZhenNavigator view model. ZhenNav
 * restores the session on first start, turns auth expiry into logout, handles back presses and
 * drawer actions, then composes the top route through Screen. Each screen's view models live in
 * its own back-stack entry's store, so popping or resetting clears them. The navigator and the
 * shared ShellViewModel live above the stack and are not cleared by it.
 */
package ai.zhen.ui.nav

import ai.zhen.AppContainer
import ai.zhen.data.remote.AuthEvents
import ai.zhen.ui.automations.AutomationsScreen
import ai.zhen.ui.automations.AutomationsViewModel
import ai.zhen.ui.billing.BillingScreen
import ai.zhen.ui.cashflow.CashflowScreen
import ai.zhen.ui.cashflow.CashflowViewModel
import ai.zhen.ui.chat.ChatThreadScreen
import ai.zhen.ui.chat.ChatViewModel
import ai.zhen.ui.common.ToastHost
import ai.zhen.ui.common.cards.LocalWatchCompany
import ai.zhen.ui.connect.PhoneAuthViewModel
import ai.zhen.ui.connect.PhoneLoginScreen
import ai.zhen.ui.deliverable.DeliverableViewModel
import ai.zhen.ui.deliverable.DeliverableViewerScreen
import ai.zhen.ui.enterprise.EnterpriseMembersViewModel
import ai.zhen.ui.enterprise.EnterpriseProfileScreen
import ai.zhen.ui.enterprise.EnterpriseProfileViewModel
import ai.zhen.ui.enterprise.MembersScreen
import ai.zhen.ui.home.HomeScreen
import ai.zhen.ui.home.HomeViewModel
import ai.zhen.ui.intent.RemindersScreen
import ai.zhen.ui.intent.RemindersViewModel
import ai.zhen.ui.legal.LegalIndexScreen
import ai.zhen.ui.legal.LegalScreen
import ai.zhen.ui.library.LibraryScreen
import ai.zhen.ui.library.LibraryViewModel
import ai.zhen.ui.monitor.MonitorScreen
import ai.zhen.ui.monitor.MonitorViewModel
import ai.zhen.ui.monitor.rememberWatchCompanyController
import ai.zhen.ui.places.PlacesScreen
import ai.zhen.ui.projects.ProjectDetailScreen
import ai.zhen.ui.projects.ProjectDetailViewModel
import ai.zhen.ui.projects.ProjectListScreen
import ai.zhen.ui.projects.ProjectListViewModel
import ai.zhen.ui.settings.SettingsScreen
import ai.zhen.ui.settings.SettingsViewModel
import ai.zhen.ui.shell.DrawerActions
import ai.zhen.ui.shell.ShellState
import ai.zhen.ui.shell.ShellViewModel
import ai.zhen.ui.templates.TemplateCenterScreen
import ai.zhen.ui.templates.TemplateCenterViewModel
import ai.zhen.ui.update.UpdateController
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** Where the app can be. Each entry on the back stack owns the view models of its screen. */
sealed interface Route {
    /**
     * Shown blank until the bootstrap effect replaces it with Home or Login; ZhenNav also checks
     * for it to tell a fresh start from a recreation.
     */
    data object Start : Route
    data object Login : Route
    data object Home : Route
    data class Chat(val id: String, val title: String) : Route
    data object Projects : Route
    data object Library : Route
    data object Settings : Route
    data object Deliverables : Route
    data class Profile(val enterpriseId: String) : Route
    data class Legal(val docId: String) : Route
    data class ProjectDetail(val projectId: String, val title: String) : Route
    data object Cashflow : Route
    data class Members(val enterpriseId: String) : Route
    data object Automations : Route
    data object Monitor : Route
    data object Reminders : Route
    data object Billing : Route
    data object Places : Route
    data object LegalIndex : Route
    data object Templates : Route
}

/**
 * Each back-stack entry is its own ViewModelStoreOwner, so view models created while it is on top
 * belong to it and die with it, even when two entries hold equal routes.
 */
private class Entry(val route: Route) : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
}

/**
 * The back stack: [open] pushes, back pops (clearing the popped screen's view models), [reset] replaces all.
 * Held in the activity's view model store, so it outlives a configuration change; when the activity
 * finishes for good, every entry's view models are cleared.
 */
class ZhenNavigator : ViewModel() {
    /**
     * A snapshot state list, so composables reading current or top recompose when it changes; it
     * always holds at least one entry, and Start is the first.
     */
    private val entries = mutableStateListOf(Entry(Route.Start))
    val current: Route get() = entries.last().route
    internal val top: ViewModelStoreOwner get() = entries.last()

    fun open(route: Route) { entries.add(Entry(route)) }

    /**
     * Returns false without popping when only one entry is left, so the stack is never emptied.
     */
    fun back(): Boolean {
        if (entries.size <= 1) return false
        // Clearing the popped entry's store clears its view models and cancels their
        // viewModelScope work.
        entries.removeAt(entries.lastIndex).viewModelStore.clear()
        return true
    }

    /**
     * Clears every entry's view models before dropping the entries, then starts a one-entry stack;
     * used after bootstrap, login, logout and session expiry.
     */
    fun reset(route: Route) {
        entries.forEach { it.viewModelStore.clear() }
        entries.clear()
        entries.add(Entry(route))
    }

    /**
     * Runs when the navigator's own store is cleared, so no entry's view models outlive it.
     */
    override fun onCleared() = entries.forEach { it.viewModelStore.clear() }
}

/** The app's screens, joined: session restore, login, the drawer shell and every screen's callbacks. */
@Composable
fun ZhenNav(container: AppContainer, nav: ZhenNavigator = viewModel { ZhenNavigator() }) {
    val repo = container.repository
    val scope = rememberCoroutineScope()
    // Restores the session once: bootstrap, then replace Start with Home if a session exists,
    // otherwise with Login.
    LaunchedEffect(Unit) {
        if (nav.current != Route.Start) return@LaunchedEffect // recreated: the kept back stack stays
        repo.bootstrap()
        nav.reset(if (repo.hasSession()) Route.Home else Route.Login)
    }
    LaunchedEffect(Unit) {
        // For as long as ZhenNav is composed, every expired-auth event logs out and replaces the
        // whole stack with Login.
        AuthEvents.expired.collect { repo.logout(); nav.reset(Route.Login) }
    }
    // On Home and Login the handler is disabled, so the press goes to the next back handler; on
    // every other route it pops one entry.
    BackHandler(enabled = nav.current != Route.Home && nav.current != Route.Login) { nav.back() }

    // Created outside the per-entry owner provided below, so one ShellViewModel serves every
    // screen and is untouched by back and reset.
    val shellVm: ShellViewModel = viewModel { ShellViewModel(repo) }
    val shell by shellVm.state.collectAsStateWithLifecycle()
    val openChat: (String, String?) -> Unit = { id, title -> nav.open(Route.Chat(id, title ?: "")) }
    // Drawer actions shared by Home and Chat. A new chat is created with a fixed title and opened
    // only if creation succeeds; a failure leaves the current screen as it is.
    val drawer = DrawerActions(
        onNewChat = { scope.launch { runCatching { repo.createChatThread("新对话") }.onSuccess { openChat(it.id, it.title) } } },
        onProjects = { nav.open(Route.Projects) },
        onTemplates = { nav.open(Route.Templates) },
        onIntent = { nav.open(Route.Reminders) },
        onAutomations = { nav.open(Route.Automations) },
        onMonitor = { nav.open(Route.Monitor) },
        onOpenBilling = { nav.open(Route.Billing) },
        onLibrary = { nav.open(Route.Library) },
        onSettings = { nav.open(Route.Settings) },
        onOpenThread = { openChat(it.id, it.title) },
        onRenameThread = shellVm::rename,
        onDeleteThread = shellVm::delete,
    )
    val route = nav.current
    // Keyed on route, so shell data refreshes each time Home or a different chat becomes current;
    // other routes trigger nothing.
    LaunchedEffect(route) { if (route == Route.Home || route is Route.Chat) shellVm.refresh() }

    Box(Modifier.fillMaxSize()) {
        // Screens call viewModel against the top entry, which ties each screen's view models to
        // its back-stack entry.
        CompositionLocalProvider(LocalViewModelStoreOwner provides nav.top) {
            // Keying on the entry gives each entry a fresh composition, so remembered state never
            // carries from one entry to the next, even when their routes are equal.
            key(nav.top) { Screen(route, container, nav, shell, drawer, openChat) }
        }
    }
}

/**
 * Maps a route to its screen and wires every callback to push, pop or reset the navigator; it
 * always runs inside the top entry's view-model owner.
 */
@Composable
private fun Screen(
    route: Route,
    container: AppContainer,
    nav: ZhenNavigator,
    shell: ShellState,
    drawer: DrawerActions,
    openChat: (String, String?) -> Unit,
) {
    val repo = container.repository
    val back: () -> Unit = { nav.back() }
    when (route) {
        Route.Start -> Unit
        // A successful login resets the stack, so back cannot return to the login screen.
        Route.Login -> PhoneLoginScreen(viewModel { PhoneAuthViewModel(repo) }) { nav.reset(Route.Home) }
        // Opening a project from Home pushes ProjectDetail with an empty title and ignores the
        // callback's first argument.
        Route.Home -> HomeScreen(
            viewModel = viewModel { HomeViewModel(repo) },
            shellState = shell,
            drawerActions = drawer,
            onOpenChat = openChat,
            onOpenIntent = { nav.open(Route.Reminders) },
            onOpenEnterpriseProfile = { nav.open(Route.Profile(it)) },
            onOpenEnterpriseMembers = { nav.open(Route.Members(it)) },
            onOpenProject = { _, projectId -> nav.open(Route.ProjectDetail(projectId, "")) },
            onOpenCashflow = { nav.open(Route.Cashflow) },
            onEnterpriseChanged = {},
        )
        is Route.Chat -> {
            // Each chat entry gets its own watch-company controller, provided to the cards below
            // it, with its toast shown by ToastHost.
            val watch = rememberWatchCompanyController(repo, rememberCoroutineScope())
            ToastHost(watch.toast)
            CompositionLocalProvider(LocalWatchCompany provides watch) {
                ChatThreadScreen(
                    viewModel = viewModel { ChatViewModel(repo, route.id) },
                    threadId = route.id,
                    title = route.title,
                    shellState = shell,
                    drawerActions = drawer,
                    onOpenDeliverables = { nav.open(Route.Deliverables) },
                    onOpenBilling = { nav.open(Route.Billing) },
                    onOpenThreadById = { id, title -> openChat(id, title) },
                    onStartWizard = { nav.open(Route.Templates) },
                )
            }
        }
        // Choosing a project here opens the project's chat thread, not the ProjectDetail screen.
        Route.Projects -> ProjectListScreen(
            viewModel = viewModel { ProjectListViewModel(repo) },
            onBack = back,
            onBrowseTemplates = { nav.open(Route.Templates) },
            onOpenProject = { openChat(it.thread.id, it.thread.title) },
        )
        Route.Library -> LibraryScreen(viewModel { LibraryViewModel(repo) }, onBack = back, onNewChat = drawer.onNewChat)
        Route.Settings -> {
            // The UpdateController is remembered for this entry's composition and uses a scope
            // that ends when Settings leaves composition.
            val scope = rememberCoroutineScope()
            SettingsScreen(
                viewModel = viewModel { SettingsViewModel(repo) },
                onClose = back,
                onLoggedOut = { nav.reset(Route.Login) },
                onOpenBilling = { nav.open(Route.Billing) },
                onOpenPlaces = { nav.open(Route.Places) },
                onOpenLegalIndex = { nav.open(Route.LegalIndex) },
                updateController = remember { UpdateController(repo::appManifest, scope) },
            )
        }
        Route.Deliverables -> DeliverableViewerScreen(viewModel { DeliverableViewModel(repo) }, onBack = back)
        is Route.Profile -> EnterpriseProfileScreen(viewModel { EnterpriseProfileViewModel(repo, route.enterpriseId) }, onBack = back)
        is Route.Legal -> LegalScreen(route.docId, onBack = back)
        is Route.ProjectDetail -> ProjectDetailScreen(viewModel { ProjectDetailViewModel(repo, route.projectId, route.title) }, onBack = back)
        Route.Cashflow -> CashflowScreen(viewModel { CashflowViewModel(repo) }, onBack = back)
        is Route.Members -> MembersScreen(viewModel { EnterpriseMembersViewModel(repo, route.enterpriseId) }, onBack = back)
        Route.Automations -> AutomationsScreen(viewModel { AutomationsViewModel(repo) }, onBack = back, onOpenThread = openChat)
        Route.Monitor -> MonitorScreen(viewModel { MonitorViewModel(repo) }, onBack = back)
        Route.Reminders -> RemindersScreen(viewModel { RemindersViewModel(repo) }, onBack = back)
        // Billing and Places take the repository or prefs directly and create no view model in
        // their entry.
        Route.Billing -> BillingScreen(repo, onBack = back)
        Route.Places -> PlacesScreen(container.intentPrefs, onBack = back)
        Route.LegalIndex -> LegalIndexScreen(onBack = back) { nav.open(Route.Legal(it)) }
        Route.Templates -> TemplateCenterScreen(viewModel { TemplateCenterViewModel(repo) }, onBack = back, onOpenChat = openChat)
    }
}

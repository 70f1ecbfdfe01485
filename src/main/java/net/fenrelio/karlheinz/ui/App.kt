package net.fenrelio.karlheinz.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.map
import net.fenrelio.karlheinz.data.TokenStore
import net.fenrelio.karlheinz.ui.admin.AdminScreen
import net.fenrelio.karlheinz.ui.chat.ChatScreen
import net.fenrelio.karlheinz.ui.components.MainTab
import net.fenrelio.karlheinz.ui.dashboard.DashboardScreen
import net.fenrelio.karlheinz.ui.graubach.GraubachScreen
import net.fenrelio.karlheinz.ui.home.HomeScreen
import net.fenrelio.karlheinz.ui.intel.IntelScreen
import net.fenrelio.karlheinz.ui.login.LoginScreen
import net.fenrelio.karlheinz.ui.privat.PrivatScreen
import net.fenrelio.karlheinz.ui.revision.RevisionScreen
import net.fenrelio.karlheinz.ui.marcel.MarcelScreen
import net.fenrelio.karlheinz.ui.requests.RequestsScreen
import net.fenrelio.karlheinz.ui.settings.SettingsScreen
import net.fenrelio.karlheinz.ui.tasks.TasksScreen
import net.fenrelio.karlheinz.ui.system.SystemScreen
import net.fenrelio.karlheinz.ui.voice.VoiceScreen
import net.fenrelio.karlheinz.ui.wildlife.WildlifeScreen

private const val START = "start"
private const val LOGIN = "login"
private const val SETTINGS = "settings"

/** What a tab's screen gets besides its token. */
private class TabArgs(
    val currentTab: MainTab,
    val onTabSelected: (MainTab) -> Unit,
    val isAdmin: Boolean,
    val onSettings: () -> Unit,
    val onLogout: () -> Unit,
)

/**
 * The app's root: nothing while the stored token is read, the login without one, else the home
 * grid and the tabs. A tab that a tapped notification asked for (pending_tab in the
 * kh_notifications preferences) is opened once logged in, then cleared.
 */
@Composable
fun KarlHeinzApp() {
    val context = LocalContext.current
    val tokenStore = remember { TokenStore(context) }
    // null while the store is read, "" without a token
    val token by remember { tokenStore.tokenFlow.map { it ?: "" } }.collectAsState(initial = null)
    val role by tokenStore.roleFlow.collectAsState(initial = null)
    val nav = rememberNavController()
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    var pendingTab by remember { mutableStateOf<MainTab?>(null) }

    val prefs = remember { context.getSharedPreferences("kh_notifications", Context.MODE_PRIVATE) }
    DisposableEffect(prefs) {
        val read = {
            prefs.getString("pending_tab", null)?.let { name ->
                prefs.edit().remove("pending_tab").apply()
                pendingTab = MainTab.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            }
        }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "pending_tab") read()
        }
        read()
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val t = token
    LaunchedEffect(t) {
        when {
            t == null -> Unit
            t.isEmpty() -> nav.navigate(LOGIN) { popUpTo(0) }
            route == null || route == START || route == LOGIN -> nav.navigate(MainTab.HOME.name) { popUpTo(0) }
        }
    }
    LaunchedEffect(t, pendingTab, route) {
        val tab = pendingTab ?: return@LaunchedEffect
        if (!t.isNullOrEmpty() && route != null && route != START) {
            pendingTab = null
            nav.openTab(tab)
        }
    }

    val args = TabArgs(
        currentTab = MainTab.entries.firstOrNull { it.name == route } ?: MainTab.HOME,
        onTabSelected = { nav.openTab(it) },
        isAdmin = role == "admin",
        onSettings = { nav.navigate(SETTINGS) { launchSingleTop = true } },
        // The screens clear the TokenStore before onLogout; the cleared token leads to the login.
        onLogout = {},
    )
    NavHost(nav, startDestination = START) {
        composable(START, content = StartDestination.content)
        composable(LOGIN) { LoginScreen(tokenStore) }
        composable(SETTINGS) { SettingsScreen(tokenStore, onLogout = args.onLogout, onBack = { nav.popBackStack() }) }
        tabs(t.orEmpty(), tokenStore, args)
    }
}

private fun NavHostController.openTab(tab: MainTab) {
    navigate(tab.name) {
        popUpTo(MainTab.HOME.name)
        launchSingleTop = true
    }
}

private fun NavGraphBuilder.tabs(token: String, tokenStore: TokenStore, a: TabArgs) {
    composable(MainTab.HOME.name) { HomeScreen(a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.VOICE.name) {
        VoiceScreen(tokenStore, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout)
    }
    composable(MainTab.DASHBOARD.name) { DashboardScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.TASKS.name) { TasksScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.PRIVAT.name) { PrivatScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.REVISION.name) { RevisionScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.INTEL.name) { IntelScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.MARCEL.name) { MarcelScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.WILDLIFE.name) { WildlifeScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.REQUESTS.name) { RequestsScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.ADMIN.name) { AdminScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.CHAT.name) { ChatScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.SYSTEM.name) { SystemScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
    composable(MainTab.GRAUBACH.name) { GraubachScreen(token, a.currentTab, a.onTabSelected, a.isAdmin, a.onSettings, a.onLogout) }
}

/*
 * Draws the bottom navigation bar from a fixed item table. Each item pairs a MainTab with a label
 * and an icon, and admin-only items are dropped unless isAdmin is set. A tap only reports the
 * item's tab to the caller, which must update currentTab for the highlight to move.
 */
package net.fenrelio.karlheinz.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the bar. An entry with adminOnly set is shown only when the caller passes isAdmin.
 */
private class BarItem(val tab: MainTab, val label: String, val icon: ImageVector, val adminOnly: Boolean = false)

/** The home grid and the main tabs; the admin tab only for admins. The grid reaches the rest. */
private val BAR_ITEMS = listOf(
    BarItem(MainTab.HOME, "Start", Icons.Default.Home),
    BarItem(MainTab.VOICE, "Sprache", Icons.Default.Mic),
    BarItem(MainTab.CHAT, "Chat", Icons.Default.Chat),
    BarItem(MainTab.DASHBOARD, "Dashboard", Icons.Default.Dashboard),
    BarItem(MainTab.TASKS, "Aufgaben", Icons.Default.CheckCircle),
    BarItem(MainTab.ADMIN, "Admin", Icons.Default.AdminPanelSettings, adminOnly = true),
)

/** The bottom bar every screen shows; the caller owns currentTab. */
@Composable
fun AppBottomNavigation(currentTab: MainTab, isAdmin: Boolean, onTabSelected: (MainTab) -> Unit) {
    NavigationBar {
        // Items keep the order of BAR_ITEMS. For a non-admin the five other items remain and the
        // admin item is removed.
        BAR_ITEMS.filter { isAdmin || !it.adminOnly }.forEach { item ->
            NavigationBarItem(
                selected = currentTab == item.tab,
                onClick = { onTabSelected(item.tab) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}

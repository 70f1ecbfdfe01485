/*
 * Renders the home screen as a three-column grid of square tiles, one per entry of a fixed tile
 * list, with a top bar holding a settings button and a bottom navigation bar below. The caller
 * owns the selected tab: the screen only reads currentTab to highlight the matching tile and
 * reports taps through onTabSelected, so the highlight moves only after the caller recomposes with
 * a new tab. The isAdmin flag is used twice, once to filter the tile list and once handed to the
 * bottom navigation.
 */
package net.fenrelio.karlheinz.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cottage
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.NaturePeople
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/** All tiles in display order, with a flag marking admin-only entries. */
private val ALL_TILES = listOf(
    Tile(MainTab.VOICE,     "Sprache",         Icons.Default.Mic),
    Tile(MainTab.CHAT,      "Chat",            Icons.Default.Chat),
    Tile(MainTab.DASHBOARD, "Dashboard",       Icons.Default.Dashboard),
    Tile(MainTab.TASKS,     "Aufgaben",        Icons.Default.CheckCircle),
    Tile(MainTab.INTEL,     "Recherche",       Icons.Default.Search),
    Tile(MainTab.REVISION,  "Revision",        Icons.Default.RateReview),
    Tile(MainTab.PRIVAT,    "Privat-Inbox",    Icons.Default.Email),
    Tile(MainTab.GRAUBACH,  "Graubach",        Icons.Default.Cottage),
    Tile(MainTab.MARCEL,    "Proxmox",         Icons.Default.Storage,          adminOnly = true),
    Tile(MainTab.WILDLIFE,  "Wildlife",        Icons.Default.NaturePeople,     adminOnly = true),
    Tile(MainTab.REQUESTS,  "Zugriffsanf.",    Icons.Default.PersonAdd,        adminOnly = true),
    Tile(MainTab.ADMIN,     "Admin",           Icons.Default.AdminPanelSettings, adminOnly = true),
    Tile(MainTab.SYSTEM,    "System",          Icons.Default.MonitorHeart,     adminOnly = true),
)

/**
 * Holds no state of its own, so the tile filter runs again on every recomposition; with isAdmin
 * false the 13 entries shrink to the first 8, since all admin-only tiles sit at the end, and their
 * relative order is kept.
 */
@Composable
fun HomeScreen(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // Show all tiles to admins; hide admin-only tiles from ordinary users
    val tiles = if (isAdmin) ALL_TILES else ALL_TILES.filter { !it.adminOnly }

    // Scaffold hands the content lambda padding that covers the top and bottom bars; the grid
    // applies it so the first and last rows of tiles are not drawn underneath those bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Karlheinz") },
                actions = {
                    IconButton(onClick = onSettings) {
                        // The button shows only an icon, so this description is the label screen
                        // readers announce for it.
                        Icon(Icons.Default.Settings, contentDescription = "Einstellungen")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        },
        // Pin the bottom bar above the gesture/nav-bar inset so it isn't hidden behind it.
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                // The bottom navigation gets the same currentTab and onTabSelected as the grid, so
                // a tap in either place goes through one callback and both show the same
                // selection.
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        },
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With three fixed columns the 8 ordinary tiles fill rows of 3, 3 and 2, while the
            // full 13 for admins fill four rows and leave one tile alone in a fifth.
            // aspectRatio(1f) makes each card as tall as its column is wide. No key is passed, so
            // items are tracked by position.
            items(tiles) { tile ->
                Card(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clickable { onTabSelected(tile.tab) },
                    colors = CardDefaults.cardColors(
                        containerColor = if (currentTab == tile.tab)
                            MaterialTheme.colorScheme.primaryContainer
                        else
                            MaterialTheme.colorScheme.surfaceVariant
                    ),
                ) {
                    // The column fills the square card and centers icon and label both ways; the
                    // 8dp inner padding keeps a two-line label away from the card edge.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The tint repeats the currentTab check used for the card color, so the
                        // selected tile pairs a primary icon with a primaryContainer background.
                        // The label doubles as contentDescription.
                        Icon(
                            imageVector = tile.icon,
                            contentDescription = tile.label,
                            modifier = Modifier.size(32.dp),
                            tint = if (currentTab == tile.tab)
                                MaterialTheme.colorScheme.primary
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // A fixed 6dp gap separates the 32dp icon from the label.
                        Spacer(Modifier.height(6.dp))
                        // maxLines = 2 lets longer labels wrap inside the narrow tile; any text
                        // past the second line is clipped, since no overflow mode is set.
                        Text(
                            text = tile.label,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

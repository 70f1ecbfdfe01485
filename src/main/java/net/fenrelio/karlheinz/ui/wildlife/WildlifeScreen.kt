/*
 * Shows a paged list of wildlife sightings from WildlifeViewModel, with a top bar, the shared
 * bottom navigation and, for admins, a dialog showing the Pi token. The first load starts once a
 * non-empty token is known. While the list is empty, the whole screen shows a spinner, an error
 * with a retry button, or an empty notice. Once items exist, a trailing list item asks the view
 * model for the next page whenever it is composed. Images go through an ImageLoader whose HTTP
 * client adds the Authorization header.
 */
package net.fenrelio.karlheinz.ui.wildlife

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.NaturePeople
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.ImageLoader
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/**
 * Entry point for the Wildlife tab; the tab, admin, settings and logout values are passed in by
 * the caller, and the token is used for both the data requests and the image requests.
 */
@Composable
fun WildlifeScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so sightings,
    // loading and error state survive recomposition.
    val vm: WildlifeViewModel = viewModel()
    // The dialog flag is handed to WildlifeTopBarActions along with vm and token; this screen
    // itself only ever sets it back to false.
    val showPiTokenDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The images need the Authorization header, so every image request goes through a client that
    // adds it.
    val imageLoader = remember(token) {
        // remember(token) rebuilds the loader only when the token changes, so the header never
        // carries a stale token. The client comes from ApiClient.http.newBuilder(), which keeps
        // that client's settings and adds the interceptor on top.
        ImageLoader.Builder(context)
            .okHttpClient(
                ApiClient.http.newBuilder().addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", ApiClient.authHeader(token)).build())
                }.build()
            )
            .build()
    }

    // Keyed on the token, so a new token reloads the list; an empty token starts no request.
    LaunchedEffect(token) { if (token.isNotEmpty()) vm.load(token) }

    // The isAdmin check means a non-admin never sees the dialog, even if the flag is set.
    if (isAdmin && showPiTokenDialog.value) {
        AlertDialog(
            onDismissRequest = { showPiTokenDialog.value = false },
            title = { Text("Pi-Token") },
            // null until the token, or the error of its request, has arrived
            text = { vm.piToken.value?.let { SelectionContainer { Text(it) } } ?: CircularProgressIndicator() },
            confirmButton = { TextButton(onClick = { showPiTokenDialog.value = false }) { Text("Schließen") } },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Wildlife") },
                actions = { WildlifeTopBarActions(isAdmin, vm, token, showPiTokenDialog) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding()) {
                // AppBottomNavigation sits inside a Column with navigationBarsPadding, so it stays
                // clear of the system navigation bar.
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        },
    ) { padding ->
        val items = vm.sightings.value
        when {
            // Spinner and error take the whole screen only while the list is empty; a later page's
            // loading and failure show below the list.
            items.isEmpty() && vm.isLoading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            items.isEmpty() && vm.error.value != null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // The "Fehler" fallback only applies if the error turns null during this
                    // composition.
                    Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retrying calls load(token) again instead of loadMore, because no page has
                    // arrived yet.
                    Button(onClick = { vm.load(token) }) { Text("Erneut laden") }
                }
            }
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.NaturePeople, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(12.dp))
                    Text("Keine Sichtungen", color = MaterialTheme.colorScheme.outline)
                }
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The item content is built once per list composition from the current items and
                // loader, and each index is then invoked inside the item's scope.
                val content = SightingItemContent(items, imageLoader)
                // Keys come from each sighting's id, so a sighting keeps its item state when a
                // page is appended. Compose lazy lists reject duplicate keys, so ids must not
                // repeat across pages.
                items(
                    count = items.size,
                    key = ItemKeyAt({ it.id }, items),
                    contentType = ItemContentTypeAt(NullContentType, items),
                ) { index -> with(content) { invoke(index) } }
                // Composed once the list's end is reached; each new page composes it anew.
                item(key = "more-${items.size}") {
                    // The key depends on the item count. With 20 items the key is "more-20" and
                    // one loadMore runs; a page of 20 more gives "more-40", and another loadMore
                    // runs. If a load fails or a page adds nothing, the key stays the same, the
                    // effect does not rerun, and only the retry button asks again.
                    LaunchedEffect(Unit) { vm.loadMore() }
                    Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) {
                        // The when has no else branch, so the box stays empty when nothing is
                        // loading and no error is set.
                        when {
                            vm.isLoading.value -> CircularProgressIndicator()
                            vm.error.value != null -> TextButton(onClick = { vm.loadMore() }) {
                                Text("${vm.error.value} · Erneut versuchen", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the settings screen as one scrolling column with account, API key, app and update, and
 * notification sections, plus two confirmation dialogs drawn over it. All screen state lives in
 * remembered Compose state inside SettingsScreen. The session token collected from TokenStore
 * gates every server call, and each button handler returns early while it is null. Network work
 * runs in coroutines from rememberCoroutineScope, writes its results back into that state and
 * reports outcomes through one shared SnackbarHostState. A found update moves from pendingUpdate
 * into a confirmation dialog and then into installUpdate, whose progress drives a bar and locks
 * the check button.
 */
package net.fenrelio.karlheinz.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Css
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.BuildConfig
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.ApiKeyStatus
import net.fenrelio.karlheinz.data.NotificationChannels
import net.fenrelio.karlheinz.data.NotificationWorker
import net.fenrelio.karlheinz.data.TokenStore
import net.fenrelio.karlheinz.data.UpdateChecker

/**
 * Takes the TokenStore as the source of the signed-in user and token; onLogout runs only after the
 * store is cleared, and onBack is wired straight to the top bar arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    tokenStore: TokenStore,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    // Needed for SharedPreferences and WorkManager, both of which require a Context.
    val context = LocalContext.current
    // The scope is tied to this composition, so coroutines launched by the buttons are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as an empty string until the store's flow emits; the later "?: \"\"" covers a null
    // emitted by the flow itself.
    val username by tokenStore.usernameFlow.collectAsState(initial = "")
    // Starts as null, so every token-guarded action stays a no-op until the first real value
    // arrives.
    val token by tokenStore.tokenFlow.collectAsState(initial = null)
    // Only the Abmelden list item sets this to true; dismissing or cancelling the dialog resets
    // it.
    var showLogoutDialog by remember { mutableStateOf(false) }

    // API key state
    var apiKeyStatus by remember { mutableStateOf<ApiKeyStatus?>(null) }
    // Holds the text typed into the key field; it is cleared only after a successful save, so a
    // failed save keeps the input for another try.
    var apiKeyInput by remember { mutableStateOf("") }
    // Toggles between masked and plain display of apiKeyInput; the keyboard stays in password mode
    // either way.
    var apiKeyVisible by remember { mutableStateOf(false) }
    // Covers only the save request, disabling the save button and swapping its label for a
    // spinner.
    var apiKeyLoading by remember { mutableStateOf(false) }

    // One host serves every section, so a new message queues behind the one already showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // Update state
    var updateCheckLoading by remember { mutableStateOf(false) }
    // A non-null value means a download is under way; it shows the progress bar and disables the
    // update check button.
    var updateDownloadProgress by remember { mutableStateOf<Float?>(null) }
    // Setting this opens the download confirmation dialog, and setting it back to null closes it.
    var pendingUpdate by remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }

    // The file name is shared with whatever reads the per-channel flags through
    // NotificationChannels.prefKey.
    val prefs = remember { context.getSharedPreferences("kh_notifications", Context.MODE_PRIVATE) }
    // Seeded once from prefs with true for any channel that has no stored value; later changes are
    // written to both the map and prefs, so the two stay in step without being read again.
    val notifEnabled = remember {
        // A state map rather than a plain map, so writing a single entry recomposes the switch
        // that reads it.
        mutableStateMapOf<String, Boolean>().also { map ->
            NotificationChannels.allChannels.forEach { channel ->
                map[channel] = prefs.getBoolean(NotificationChannels.prefKey(channel), true)
            }
        }
    }

    // Load API key status whenever a token is available
    LaunchedEffect(token) {
        // While the token is null nothing is fetched and the status label keeps showing "Lädt…".
        val currentToken = token ?: return@LaunchedEffect
        // Only a successful result changes apiKeyStatus; otherwise it keeps its previous value.
        ApiClient.getApiKeyStatus(currentToken).onSuccess {
            apiKeyStatus = it
        }
    }

    // Download-Bestätigungsdialog
    pendingUpdate?.let { info ->
        AlertDialog(
            onDismissRequest = { pendingUpdate = null },
            title = { Text("Update verfügbar") },
            text = { Text("Version ${info.versionName} ist verfügbar. Jetzt herunterladen und installieren?") },
            confirmButton = {
                Button(onClick = {
                    pendingUpdate = null
                    val currentToken = token ?: return@Button
                    scope.launch {
                        // installUpdate reports download progress through onProgress, which feeds
                        // updateDownloadProgress and so the bar and the lock on the check button.
                        installUpdate(
                            context = context,
                            info = info,
                            token = currentToken,
                            onProgress = { updateDownloadProgress = it },
                        )
                    }
                }) { Text("Ja") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUpdate = null }) { Text("Abbrechen") }
            },
        )
    }

    // AlertDialog shows as its own window, so emitting it before the Scaffold does not affect
    // where it appears.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            icon = { Icon(Icons.Filled.ExitToApp, contentDescription = null) },
            title = { Text("Abmelden") },
            text = { Text("Wirklich abmelden?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Clearing the store comes before onLogout, so the token is already gone
                        // when control leaves this screen.
                        tokenStore.clear()
                        onLogout()
                    }
                }) { Text("Abmelden") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Abbrechen") }
            },
        )
    }

    // The Scaffold supplies the top bar and the snackbar host; its padding values are applied to
    // the column so content is not hidden under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Karlheinz", fontStyle = FontStyle.Italic) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow is the auto-mirrored variant, so it flips for
                        // right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
        ) {
            // ── Account ──────────────────────────────────────────────────
            ListItem(
                headlineContent = { Text("Account") },
                colors = ListItemDefaults.colors(
                    headlineColor = MaterialTheme.colorScheme.primary,
                ),
            )

            HorizontalDivider()

            // Shows the collected username, which is blank until the store emits one.
            ListItem(
                headlineContent = { Text("Angemeldet als") },
                supportingContent = { Text(username ?: "") },
                leadingContent = { Icon(Icons.Filled.Person, contentDescription = null) },
            )

            HorizontalDivider()

            // The clickable modifier only opens the confirmation dialog; the actual logout happens
            // in its confirm button.
            ListItem(
                headlineContent = { Text("Abmelden") },
                modifier = Modifier.clickable { showLogoutDialog = true },
                leadingContent = { Icon(Icons.Filled.ExitToApp, contentDescription = null) },
            )

            Spacer(Modifier.height(16.dp))

            // ── API Keys ─────────────────────────────────────────────────
            ListItem(
                headlineContent = { Text("API Key") },
                colors = ListItemDefaults.colors(
                    headlineColor = MaterialTheme.colorScheme.primary,
                ),
            )

            HorizontalDivider()

            // Ist-Zustand
            ListItem(
                headlineContent = { Text("Status") },
                supportingContent = {
                    val hint = apiKeyStatus
                    Text(
                        text = when {
                            // A null status covers both the first load and the moment after a
                            // delete, before the refreshed status arrives.
                            hint == null -> "Lädt…"
                            // An own key outranks a server key, so with both set the label reads
                            // "Eigener Key aktiv".
                            hint.hasOwnKey -> "Eigener Key aktiv"
                            hint.hasServerKey -> "Server-Key aktiv"
                            else -> "Kein Key konfiguriert"
                        },
                    )
                },
                leadingContent = {
                    Icon(
                        Icons.Filled.Key,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                },
            )

            HorizontalDivider()

            // Eingabefeld + Löschen
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The field is single-line and masked with PasswordVisualTransformation unless
                // apiKeyVisible is true.
                OutlinedTextField(
                    value = apiKeyInput,
                    onValueChange = { apiKeyInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Neuer API Key") },
                    placeholder = { Text("Key eingeben…") },
                    visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = { apiKeyVisible = !apiKeyVisible }) {
                            // The icon and its description reflect the current visibility, for
                            // example showing Visibility and "Verbergen" while the key is
                            // displayed in plain text.
                            Icon(
                                imageVector = if (apiKeyVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                contentDescription = if (apiKeyVisible) "Verbergen" else "Anzeigen",
                            )
                        }
                    },
                )

                Spacer(Modifier.height(8.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enabled only when no save is running and the input is not blank; the handler
                    // repeats the blank check and also returns when the token is null.
                    Button(
                        onClick = {
                            val currentToken = token ?: return@Button
                            if (apiKeyInput.isBlank()) return@Button
                            apiKeyLoading = true
                            scope.launch {
                                // The key is sent exactly as typed, including any surrounding
                                // whitespace.
                                ApiClient.saveApiKey(currentToken, apiKeyInput)
                                    .onSuccess {
                                        apiKeyInput = ""
                                        // Re-reads the status after saving so the label and the
                                        // Löschen button match the server's state.
                                        ApiClient.getApiKeyStatus(currentToken)
                                            .onSuccess { apiKeyStatus = it }
                                        // showSnackbar suspends until the message is dismissed or
                                        // times out, so apiKeyLoading is cleared only after that.
                                        snackbarHostState.showSnackbar("Key gespeichert")
                                    }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Fehler beim Speichern") }
                                // Runs after both the success and the failure branch, so the
                                // button always becomes usable again.
                                apiKeyLoading = false
                            }
                        },
                        enabled = !apiKeyLoading && apiKeyInput.isNotBlank(),
                    ) {
                        if (apiKeyLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Speichern")
                        }
                    }
                    // "Löschen" nur anzeigen wenn ein eigener Key gespeichert ist
                    apiKeyStatus?.let { status ->
                        if (status.hasOwnKey) {
                            // Appears only while the loaded status reports an own key, so after a
                            // delete it vanishes until a refresh shows one again.
                            OutlinedButton(
                                onClick = {
                                    val currentToken = token ?: return@OutlinedButton
                                    scope.launch {
                                        ApiClient.deleteApiKey(currentToken)
                                            .onSuccess {
                                                // Clearing the status first shows "Lädt…" and hides
                                                // this button while the refresh request runs.
                                                apiKeyStatus = null
                                                // If this refresh fails, apiKeyStatus stays null and
                                                // the label keeps reading "Lädt…".
                                                ApiClient.getApiKeyStatus(currentToken)
                                                    .onSuccess { apiKeyStatus = it }
                                                snackbarHostState.showSnackbar("Key gelöscht")
                                            }
                                            .onFailure { snackbarHostState.showSnackbar(it.message ?: "Fehler beim Löschen") }
                                    }
                                },
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error,
                                ),
                            ) {
                                Text("Löschen")
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── App ───────────────────────────────────────────────────────
            ListItem(
                headlineContent = { Text("App") },
                colors = ListItemDefaults.colors(
                    headlineColor = MaterialTheme.colorScheme.primary,
                ),
            )

            HorizontalDivider()

            // Adds the git hash in parentheses only when it is non-empty; a name X with hash Y
            // shows "X (Y)", and with an empty hash just "X".
            ListItem(
                headlineContent = { Text("Version") },
                supportingContent = {
                    Text(
                        BuildConfig.VERSION_NAME +
                                (if (BuildConfig.GIT_HASH.isNotEmpty()) " (${BuildConfig.GIT_HASH})" else ""),
                    )
                },
                leadingContent = {
                    Icon(
                        Icons.Filled.PhoneAndroid,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                },
            )

            HorizontalDivider()

            // The supporting slot holds the progress bar during a download and is null otherwise,
            // so the item shrinks back to a single line.
            ListItem(
                headlineContent = { Text("Nach Updates suchen") },
                supportingContent = if (updateDownloadProgress != null) {
                    {
                        // The lambda form reads updateDownloadProgress at draw time; the 0f
                        // fallback covers a null that appears after this branch was chosen.
                        LinearProgressIndicator(
                            progress = { updateDownloadProgress ?: 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    null
                },
                leadingContent = { Icon(Icons.Filled.SystemUpdate, contentDescription = null) },
                trailingContent = {
                    OutlinedButton(
                        onClick = {
                            val currentToken = token ?: return@OutlinedButton
                            scope.launch {
                                // Set inside the coroutine, so it turns true only once the
                                // launched block starts running.
                                updateCheckLoading = true
                                // A successful result of null means no newer version; a non-null
                                // UpdateInfo is handed to the dialog through pendingUpdate.
                                UpdateChecker.checkForUpdate(currentToken)
                                    .onSuccess { info ->
                                        if (info == null) {
                                            snackbarHostState.showSnackbar("App ist aktuell")
                                        } else {
                                            pendingUpdate = info
                                        }
                                    }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Update-Prüfung fehlgeschlagen") }
                                // Cleared after either outcome; on success it waits for the "App
                                // ist aktuell" snackbar to end, just as the failure branch waits
                                // for its message.
                                updateCheckLoading = false
                            }
                        },
                        enabled = !updateCheckLoading && updateDownloadProgress == null,
                    ) {
                        Text("Prüfen")
                    }
                },
            )

            HorizontalDivider()

            ListItem(
                headlineContent = { Text("App-Logs") },
                supportingContent = { Text("Wird nicht auf dem Server gespeichert") },
                leadingContent = { Icon(Icons.Filled.Info, contentDescription = null) },
            )

            HorizontalDivider()

            ListItem(
                headlineContent = { Text("Lokale Logs") },
                supportingContent = { Text("Kontrolle über lokal gespeicherte Logs der App") },
                leadingContent = {
                    Icon(Icons.Filled.Css, contentDescription = null)
                },
            )

            Spacer(Modifier.height(16.dp))

            // ── Benachrichtigungen ────────────────────────────────────────
            ListItem(
                headlineContent = { Text("Benachrichtigungen") },
                colors = ListItemDefaults.colors(
                    headlineColor = MaterialTheme.colorScheme.primary,
                ),
            )

            HorizontalDivider()

            // Draws one row per channel in allChannels order, using the channel id itself when
            // channelLabels has no entry for it.
            NotificationChannels.allChannels.forEach { channel ->
                val label = NotificationChannels.channelLabels[channel] ?: channel
                // The true fallback matches the default used when the map was seeded.
                val enabled = notifEnabled[channel] ?: true
                // Each switch shows the value from the state map, not from prefs.
                ListItem(
                    headlineContent = { Text(label) },
                    leadingContent = { Icon(Icons.Filled.Notifications, contentDescription = null) },
                    trailingContent = {
                        Switch(
                            checked = enabled,
                            onCheckedChange = { checked ->
                                prefs.edit().putBoolean(NotificationChannels.prefKey(channel), checked).apply()
                                notifEnabled[channel] = checked
                            },
                        )
                    },
                )
                // Each row ends with a divider, so the list closes with one before the actions.
                HorizontalDivider()
            }

            // ── Aktionen ──────────────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = {
                            val currentToken = token ?: return@OutlinedButton
                            scope.launch {
                                // A server request that asks for a test notification; the result
                                // only produces a snackbar.
                                ApiClient.sendTestNotification(currentToken)
                                    .onSuccess { snackbarHostState.showSnackbar("Test-Benachrichtigung gesendet") }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Fehler beim Senden") }
                            }
                        },
                    ) {
                        Text("Test senden")
                    }
                    // Enqueues one NotificationWorker run at once on the device, without needing a
                    // token or a server call.
                    Button(
                        onClick = {
                            val request = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
                            WorkManager.getInstance(context).enqueue(request)
                            scope.launch {
                                // Launched in the scope because showSnackbar is a suspend function
                                // that cannot run directly in a click handler.
                                snackbarHostState.showSnackbar("Task gestartet")
                            }
                        },
                    ) {
                        Text("Task Ausführen")
                    }
                }
            }
        }
    }
}

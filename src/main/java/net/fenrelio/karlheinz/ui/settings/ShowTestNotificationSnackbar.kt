/*
 * Shows a snackbar confirming that a test notification was started.
 */
package net.fenrelio.karlheinz.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTestNotificationSnackbar(snackbarHostState: SnackbarHostState) {
    // showSnackbar suspends the caller until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Test-Notification gestartet…")
}

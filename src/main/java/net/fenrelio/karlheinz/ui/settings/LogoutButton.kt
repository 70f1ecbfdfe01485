/*
 * Renders a logout button in the theme's error color that, when tapped, clears the stored token in
 * a coroutine and then reports the logout to the caller.
 */
package net.fenrelio.karlheinz.ui.settings

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.TokenStore

@Composable
private fun LogoutButton(scope: CoroutineScope, tokenStore: TokenStore, onLogout: () -> Unit) {
    Button(
        onClick = {
            scope.launch {
                // This runs before onLogout, so the caller hears of the logout only after clear
                // returns, and if clear throws, onLogout is never called.
                tokenStore.clear()
                onLogout()
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
        ),
    ) { Text("Abmelden") }
}

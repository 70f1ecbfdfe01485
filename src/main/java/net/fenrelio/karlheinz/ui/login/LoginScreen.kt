/*
 * Shows a login form whose button calls ApiClient.login in a coroutine. On success it hands the
 * returned token, name and role to the TokenStore; a failure only sets the error text under the
 * form. Input, error text and the loading flag are local remembered state.
 */
package net.fenrelio.karlheinz.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.TokenStore

/** Logs in through ApiClient.login and keeps token, user name and role in the TokenStore. */
@Composable
fun LoginScreen(tokenStore: TokenStore) {
    // The scope is cancelled when the form leaves composition, which also ends a login still in
    // flight.
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Karlheinz", style = MaterialTheme.typography.headlineMedium)
            // The fields are plain remembered strings, so they reset on a configuration change.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Benutzername") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Passwort") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // loading is set and the old error cleared before the call. So the button is disabled
            // at once, and a retry never shows a stale message.
            Button(
                onClick = {
                    loading = true
                    error = null
                    scope.launch {
                        // Only the user name is trimmed; the password is sent as typed, spaces
                        // included.
                        ApiClient.login(username.trim(), password)
                            .onSuccess { tokenStore.save(it.token, it.username, it.role) }
                            .onFailure { error = it.message ?: "Login fehlgeschlagen" }
                        // Runs after both outcomes, which re-enables the button once the call
                        // returns.
                        loading = false
                    }
                },
                // An empty field is not sent.
                enabled = !loading && username.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Anmelden") }
            // Shown under the button until the next attempt clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

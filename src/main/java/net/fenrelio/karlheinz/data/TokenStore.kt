package net.fenrelio.karlheinz.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Login data kept in the SharedPreferences file "kh_auth", so a background worker can read the
 * token without the UI. Each flow emits the stored value at once, then every change of it; null
 * means not logged in.
 */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("kh_auth", Context.MODE_PRIVATE)

    val tokenFlow: Flow<String?> = prefFlow(KEY_TOKEN)
    val usernameFlow: Flow<String?> = prefFlow(KEY_USERNAME)
    val roleFlow: Flow<String?> = prefFlow(KEY_ROLE)

    suspend fun save(token: String, username: String, role: String) {
        withContext(Dispatchers.IO) {
            prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USERNAME, username)
                .putString(KEY_ROLE, role)
                .commit()
        }
    }

    /**
     * Removes the keys one by one rather than with clear(), so listeners hear of each key on every
     * Android version.
     */
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            prefs.edit().remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_ROLE).commit()
        }
    }

    private fun prefFlow(key: String): Flow<String?> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, changed ->
            if (changed == key) trySend(p.getString(key, null))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(prefs.getString(key, null))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
        const val KEY_ROLE = "role"
    }
}

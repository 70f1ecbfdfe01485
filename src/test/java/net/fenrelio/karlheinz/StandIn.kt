package net.fenrelio.karlheinz

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.rules.ExternalResource

/** Seed users of stubs/seed.json. */
const val USER = "anna"
const val USER_PASSWORD = "anna-passwort"
const val ADMIN = "karl"
const val ADMIN_PASSWORD = "karl-admin-2024"

/**
 * Outer rule for app tests: the stand-in backend started and reset, WorkManager's test
 * initialisation (before the compose rule starts MainActivity) and, when a user is given, that
 * user logged in through ApiClient with the result stored where the app's TokenStore reads it.
 */
class StandIn(private val user: String? = null, private val password: String? = null) : ExternalResource() {
    override fun before() {
        StubBackend.start()
        StubBackend.reset()
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        if (user != null) {
            val login = runBlocking { ApiClient.login(user, password!!) }.getOrThrow()
            context.getSharedPreferences("kh_auth", Context.MODE_PRIVATE).edit()
                .putString("token", login.token).putString("username", login.username)
                .putString("role", login.role).commit()
        }
    }
}

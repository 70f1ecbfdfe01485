/*
 * Sets up the app's single activity: it registers notification channels, schedules a background
 * worker, records any tab requested by the intent, then shows the Compose UI inside the app theme.
 * Intents that arrive later take the same tab path, saving the tab name as "pending_tab" in the
 * "kh_notifications" preferences.
 */
package net.fenrelio.karlheinz

import android.content.Intent
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import net.fenrelio.karlheinz.data.NotificationChannels
import net.fenrelio.karlheinz.data.NotificationWorker
import net.fenrelio.karlheinz.ui.KarlHeinzApp
import net.fenrelio.karlheinz.ui.theme.KarlHeinzTheme

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        NotificationChannels.createAll(this)
        setupNotificationWorker()
        handleOpenTabIntent(intent)

        setContent {
            KarlHeinzTheme {
                KarlHeinzApp()
            }
        }
    }

    /**
     * The new intent is passed on directly because getIntent() would still return the one that
     * started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleOpenTabIntent(intent)
    }

    // Remembers the tab requested by the intent so the UI can open it.
    private fun handleOpenTabIntent(intent: Intent?) {
        // If the intent or its "open_tab" extra is missing, the method returns early and any
        // earlier pending tab stays stored.
        val tab = intent?.getStringExtra("open_tab") ?: return
        getSharedPreferences("kh_notifications", MODE_PRIVATE)
            .edit().putString("pending_tab", tab).apply()
    }

    private fun setupNotificationWorker() {
        // Fifteen minutes is the shortest period WorkManager allows for periodic work. The job
        // runs only while a network is connected.
        val request = PeriodicWorkRequest.Builder(
            NotificationWorker::class.java, 15, TimeUnit.MINUTES
        ).setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        ).build()

        // KEEP leaves already queued work alone, so calling this on each onCreate does not restart
        // the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "kh_notifications",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}

/*
 * Polls ApiClient for notifications newer than a stored watermark and posts each one. A run reads
 * the token, reads last_check from the kh_notifications preferences, fetches, advances the
 * watermark, then maps each item's type to a channel and builds a tap intent for its tab. The same
 * preferences also hold the per-channel opt-out flags.
 */
package net.fenrelio.karlheinz.data

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import kotlinx.coroutines.flow.first
import net.fenrelio.karlheinz.MainActivity

/**
 * Holt neue Benachrichtigungen seit dem letzten Check und erzeugt für jede
 * eine Android-Notification mit Channel und Tap-Intent auf den passenden Tab.
 *
 * "Letzter Check" wird in einer eigenen SharedPreferences-Datei
 * "kh_notifications" gespeichert (Schlüssel last_check, ISO-Zeitstempel).
 */
class NotificationWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val tokenStore = TokenStore(applicationContext)
        // Without a token the run counts as success, so no retry is scheduled and nothing is
        // fetched.
        val token = tokenStore.tokenFlow.first() ?: return Result.success()

        val prefs = applicationContext.getSharedPreferences("kh_notifications", Context.MODE_PRIVATE)
        // Null on the first run, before any watermark has been written.
        val since = prefs.getString("last_check", null)

        // Taken before the request, so a notification created while it runs is fetched next time.
        val checkedAt = Instant.now().toString()
        // A failed fetch returns early, so last_check keeps its old value and the retry asks for
        // the same window again.
        val notifs = ApiClient.getNotifications(token, since).getOrElse {
            return Result.retry()
        }

        // Watermark vor dem Senden setzen.
        prefs.edit().putString("last_check", checkedAt).apply()

        if (notifs.isEmpty()) return Result.success()

        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifs.forEach { n ->
            val channelId = when (n.type) {
                "new_user" -> NotificationChannels.NEW_USER
                "new_access_request" -> NotificationChannels.REQUESTS
                "camera_alert" -> NotificationChannels.CAMERA_ALERT
                "wildlife_sighting" -> NotificationChannels.WILDLIFE
                "calendar_reminder" -> NotificationChannels.CALENDAR
                "gmail_important" -> NotificationChannels.GMAIL
                "jira_new_assignment", "jira_blocker" -> NotificationChannels.JIRA
                "system_alert" -> NotificationChannels.SYSTEM
                else -> NotificationChannels.KARL_HEINZ
            }
            // Per-Channel-Opt-out aus den Einstellungen respektieren —
            // ein deaktivierter Channel überspringt die Notification komplett.
            if (!prefs.getBoolean(NotificationChannels.prefKey(channelId), true)) {
                // Skips only this item; because the watermark has already moved, it is not fetched
                // again later.
                return@forEach
            }

            val tapIntent = Intent(applicationContext, MainActivity::class.java).apply {
                putExtra("open_tab", n.tab)
                // With these flags an existing MainActivity on top is reused instead of stacked,
                // and it receives open_tab through the new intent.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Using the id hash as request code keeps one PendingIntent per notification;
            // FLAG_UPDATE_CURRENT refreshes its extras if the same code comes back.
            val tapPending = PendingIntent.getActivity(
                applicationContext,
                n.id.hashCode(),
                tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notif = NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(n.title)
                .setContentText(n.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
                .setContentIntent(tapPending)
                .setAutoCancel(true)
                .build()
            // A later notification with the same id replaces the shown one instead of adding
            // another.
            nm.notify(n.id.hashCode(), notif)
        }
        return Result.success()
    }
}

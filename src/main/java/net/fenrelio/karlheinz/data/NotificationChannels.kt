/*
 * Registers the app's nine notification channels with Android and exposes their ids, display
 * labels and per-channel preference key names. createAll must run before anything posts to one of
 * these ids, because Android 8 and later do not show notifications on a channel that does not
 * exist. Calling createAll again with an existing id updates only its name and description and
 * leaves the importance the user chose. allChannels and channelLabels repeat the ids and names
 * given in createAll, so a new channel must be added in all three places.
 */
package net.fenrelio.karlheinz.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    /**
     * The system stores channels under these ids, and prefKey builds toggle keys from them
     * (prefKey(JIRA) gives "notif_enabled_jira"), so renaming an id leaves the old channel and its
     * stored toggle behind.
     */
    const val WILDLIFE      = "wildlife"
    const val CAMERA_ALERT  = "camera_alert"
    const val SYSTEM        = "system_alert"
    const val REQUESTS      = "access_requests"
    const val NEW_USER      = "new_user"
    const val JIRA          = "jira"
    const val GMAIL         = "gmail"
    const val CALENDAR      = "calendar"
    const val KARL_HEINZ    = "karl_heinz"

    // All channel ids, in order
    val allChannels: List<String> = listOf(
        WILDLIFE, CAMERA_ALERT, SYSTEM, REQUESTS, NEW_USER,
        JIRA, GMAIL, CALENDAR, KARL_HEINZ
    )

    // Human-readable labels per channel id
    val channelLabels: Map<String, String> = mapOf(
        WILDLIFE      to "Wildlife-Sichtungen",
        CAMERA_ALERT  to "Kamera-Alarme",
        SYSTEM        to "System-Alarme",
        REQUESTS      to "Zugriffsanfragen",
        NEW_USER      to "Neue Nutzer",
        JIRA          to "Jira",
        GMAIL         to "E-Mail",
        CALENDAR      to "Kalender",
        KARL_HEINZ    to "Karl-Heinz"
    )

    /** Preference key for the enable toggle of a channel. */
    fun prefKey(channelId: String) = "notif_enabled_$channelId"

    fun createAll(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each triple is (id, user-visible name, description); the names repeat channelLabels, and
        // every channel starts at default importance.
        listOf(
            Triple(WILDLIFE,     "Wildlife-Sichtungen",    "Neue Tierbeobachtungen vom Garten-Pi"),
            Triple(CAMERA_ALERT, "Kamera-Alarme",          "Bewegungsmeldungen ohne Tiererkennung"),
            Triple(SYSTEM,       "System-Alarme",          "CPU/RAM/Disk/Service-Alerts"),
            Triple(REQUESTS,     "Zugriffsanfragen",       "Neue Onboarding-Anträge"),
            Triple(NEW_USER,     "Neue Nutzer",            "Erste Anmeldung eines Nutzers"),
            Triple(JIRA,         "Jira",                   "Ticket-Zuweisungen und Blocker"),
            Triple(GMAIL,        "E-Mail",                 "Wichtige E-Mails"),
            Triple(CALENDAR,     "Kalender",               "Bevorstehende Termine"),
            Triple(KARL_HEINZ,   "Karl-Heinz",             "System-Updates und Aktivitäten"),
        ).forEach { (id, name, desc) ->
            mgr.createNotificationChannel(
                NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = desc
                }
            )
        }
    }
}

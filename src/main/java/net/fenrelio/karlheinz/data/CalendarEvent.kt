/*
 * Holds one calendar entry: only summary, start and end are required, and the rest default.
 */
package net.fenrelio.karlheinz.data

data class CalendarEvent(
    val summary: String,
    val start: String,
    val end: String,
    val allDay: Boolean = false,
    val attendees: Int = 0,
    val location: String? = null,
    val hangout: String? = null,
    val link: String? = null,
)

/*
 * Holds the lists a dashboard shows; blockers, sprint and focusHours default to empty, null and
 * zero when omitted.
 */
package net.fenrelio.karlheinz.data

data class DashboardData(
    val calendar:   List<CalendarEvent>,
    val gmail:      List<GmailMessage>,
    val jira:       List<JiraTicket>,
    val blockers:   List<JiraTicket>     = emptyList(),
    val sprint:     SprintData?          = null,
    val focusHours: Float               = 0f,
)

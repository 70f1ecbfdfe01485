/*
 * One changelog entry made of a date string, a title and its item lines.
 */
package net.fenrelio.karlheinz.data

data class ChangelogEntry(val date: String, val title: String, val items: List<String>)

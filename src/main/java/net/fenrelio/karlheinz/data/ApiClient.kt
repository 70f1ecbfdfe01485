package net.fenrelio.karlheinz.data

/**
 * No trailing slash, because request paths are appended beginning with "/api/".
 */
const val API_BASE = "https://api.taskapp.example"

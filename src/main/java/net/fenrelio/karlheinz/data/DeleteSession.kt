/*
 * Deletes one chat session by id and reports only a Boolean, so the status code and any error
 * detail are dropped.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** DELETE /api/me/chat-sessions/{id} — true on success, false otherwise. */
suspend fun ApiClient.deleteSessionBlock(sessionId: String, token: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            val r = http.newCall(
                Request.Builder().url("$API_BASE/api/me/chat-sessions/$sessionId")
                    .header("Authorization", authHeader(token)).delete().build()
            ).execute()
            r.close()
            r.isSuccessful
        } catch (e: Exception) {
            // Network errors count the same as a refused delete.
            false
        }
    }

/*
 * Fetches the user's chat sessions on the IO dispatcher and maps the JSON "sessions" array into
 * ChatSession objects. Any non-2xx status, parse error or other exception yields an empty list, so
 * callers cannot tell a failure from having no sessions.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/me/chat-sessions */
suspend fun ApiClient.getSessionsBlock(token: String): List<ChatSession> {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$API_BASE/api/me/chat-sessions")
                .header("Authorization", authHeader(token))
                .build()
            val response = http.newCall(request).execute()
            // The body is never read on this path, so the response is closed explicitly to release
            // its connection.
            if (!response.isSuccessful) { response.close(); return@withContext emptyList() }
            val json = Json.parseToJsonElement(response.body?.string() ?: "")
            // updatedAt falls back to created_at and then to an empty string. Entries with a
            // missing or empty id are dropped, so [{"id":""},{"id":"a"}] yields one session.
            json.jsonObject["sessions"]?.jsonArray?.map { el ->
                val obj = el.jsonObject
                ChatSession(
                    id = obj["id"]?.jsonPrimitive?.content ?: "",
                    title = obj["title"]?.jsonPrimitive?.content ?: "Neues Gespräch",
                    updatedAt = obj["updated_at"]?.jsonPrimitive?.content
                        ?: obj["created_at"]?.jsonPrimitive?.content
                        ?: ""
                )
            }?.filter { it.id.isNotEmpty() } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}

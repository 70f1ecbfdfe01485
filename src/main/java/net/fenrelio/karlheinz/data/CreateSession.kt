/*
 * Creates a chat session with the given title and turns the JSON reply into a ChatSession,
 * returning null for a non-2xx status, a reply without id, or any thrown error.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/me/chat-sessions → new [ChatSession] or null on failure. */
suspend fun ApiClient.createSessionBlock(token: String, title: String): ChatSession? =
    withContext(Dispatchers.IO) {
        try {
            val body = buildJsonObject { put("title", title) }.toString().toRequestBody(JSON_MT)
            val r = http.newCall(
                Request.Builder().url("$API_BASE/api/me/chat-sessions")
                    .header("Authorization", authHeader(token)).post(body).build()
            ).execute()
            if (!r.isSuccessful) { r.close(); return@withContext null }
            val j = Json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject
            // content yields the text of a number too, so a numeric id such as 42 becomes the
            // string 42.
            val id = j["id"]?.jsonPrimitive?.content ?: return@withContext null
            val sTitle = j["title"]?.jsonPrimitive?.content ?: title
            // Prefers updated_at, then created_at, then an empty string, so a reply with only
            // created_at uses that value.
            val updated = j["updated_at"]?.jsonPrimitive?.content
                ?: j["created_at"]?.jsonPrimitive?.content ?: ""
            ChatSession(id, sTitle, updated)
        } catch (e: Exception) {
            null
        }
    }

/*
 * Fetches one chat session's history and reduces it to user and assistant messages with text
 * content. Any failure, whether a non-success status, an unparseable body or a malformed entry,
 * returns an empty list, so callers cannot tell an error from an empty history.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

suspend fun ApiClient.getHistoryBlock(sessionId: String, token: String): List<HistoryMessage> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("$API_BASE/api/me/chat-sessions/$sessionId/history")
            .header("Authorization", ApiClient.authHeader(token))
            .build()
        val resp = ApiClient.http.newCall(req).execute()
        // Closes the response before returning, since its body is never read on this path.
        if (!resp.isSuccessful) { resp.close(); return@withContext emptyList() }
        val json = Json.parseToJsonElement(resp.body?.string() ?: "").jsonObject
        val msgs = json["messages"]?.jsonArray ?: return@withContext emptyList()
        msgs.mapNotNull { el ->
            val obj = el.jsonObject
            val role = obj["role"]?.jsonPrimitive?.content
                ?: return@mapNotNull null
            if (role != "user" && role != "assistant") return@mapNotNull null
            // Array content keeps only text blocks, joined by newlines:
            // [{"type":"text","text":"a"},{"type":"image"},{"type":"text","text":"b"}] gives a and
            // b on two lines.
            val content = when (val c = obj["content"]) {
                is JsonPrimitive -> c.content
                is JsonArray -> c.filterIsInstance<JsonObject>()
                    .filter { it["type"]?.jsonPrimitive?.content == "text" }
                    .mapNotNull { it["text"]?.jsonPrimitive?.content }
                    .joinToString("\n")
                else -> ""
            }
            // Drops entries whose text is empty, such as image-only content.
            if (content.isEmpty()) return@mapNotNull null
            HistoryMessage(role, content)
        }
    } catch (e: Exception) {
        emptyList()
    }
}

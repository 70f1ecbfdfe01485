package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/notifications, with ?since= only when [since] is given. */
internal suspend fun ApiClient.getNotificationsBlock(since: String?, token: String): Result<List<KhNotification>> = withContext(Dispatchers.IO) {
    try {
        val query = if (since != null) "?since=${enc(since)}" else ""
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/notifications$query")
                .header("Authorization", authHeader(token))
                .build()
        ).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
        val json = Json.parseToJsonElement(response.body?.string() ?: "{}")
        // A body without a "notifications" array yields an empty list, but a non-object element
        // throws and fails the whole call.
        val list = json.jsonObject["notifications"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            // Entries whose id is missing or JSON null are dropped; missing text fields become "".
            val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            KhNotification(
                id        = id,
                type      = obj["type"]?.jsonPrimitive?.contentOrNull ?: "",
                title     = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                body      = obj["body"]?.jsonPrimitive?.contentOrNull ?: "",
                tab       = obj["tab"]?.jsonPrimitive?.contentOrNull ?: "",
                createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
                // Non-primitive payload values are kept as their JSON text; a payload that is not
                // an object gives an empty map.
                payload   = (obj["payload"] as? JsonObject)
                    ?.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }
                    ?: emptyMap()
            )
        } ?: emptyList()
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

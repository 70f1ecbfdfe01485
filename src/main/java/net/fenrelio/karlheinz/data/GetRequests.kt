package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/requests */
internal suspend fun ApiClient.getRequestsBlock(token: String): Result<List<AccessRequest>> = withContext(Dispatchers.IO) {
    try {
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/requests")
                .header("Authorization", authHeader(token))
                .build()
        ).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
        val json = Json.parseToJsonElement(response.body?.string() ?: "{}")
        // A body without a "requests" array yields an empty list, but a non-object element throws
        // and fails the whole call.
        val list = json.jsonObject["requests"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            // Entries without an integer id are dropped; missing text fields become "".
            val id = obj["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            AccessRequest(
                id        = id,
                name      = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                email     = obj["email"]?.jsonPrimitive?.contentOrNull ?: "",
                language  = obj["language"]?.jsonPrimitive?.contentOrNull ?: "",
                role      = obj["role"]?.jsonPrimitive?.contentOrNull ?: "",
                purpose   = obj["purpose"]?.jsonPrimitive?.contentOrNull ?: "",
                status    = obj["status"]?.jsonPrimitive?.contentOrNull ?: "",
                createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        } ?: emptyList()
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/proposals */
internal suspend fun ApiClient.getProposalsBlock(token: String): Result<List<Proposal>> = withContext(Dispatchers.IO) {
    try {
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/proposals")
                .header("Authorization", authHeader(token))
                .build()
        ).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
        val json = Json.parseToJsonElement(response.body?.string() ?: "{}")
        // A body without a "proposals" array yields an empty list, but a non-object element throws
        // and fails the whole call.
        val list = json.jsonObject["proposals"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            // Entries whose id is missing or JSON null are dropped instead of failing the list.
            val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            Proposal(
                id        = id,
                title     = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                content   = obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
                summary   = obj["summary"]?.jsonPrimitive?.contentOrNull,
                author    = obj["author"]?.jsonPrimitive?.contentOrNull,
                status    = obj["status"]?.jsonPrimitive?.contentOrNull ?: "pending",
                createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        } ?: emptyList()
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

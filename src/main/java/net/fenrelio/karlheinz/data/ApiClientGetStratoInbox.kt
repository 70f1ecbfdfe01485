/*
 * Fetches inbox messages on the IO dispatcher and maps each entry of the "messages" array to a
 * StratoMessage, wrapping the outcome in a Result. Unlike the session fetch, failures are reported
 * to the caller. A non-2xx status becomes a failure carrying "HTTP <code>", and network or parse
 * exceptions are returned as failures rather than thrown.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/strato/inbox */
suspend fun ApiClient.getStratoInboxBlock(token: String): Result<List<StratoMessage>> {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$API_BASE/api/strato/inbox")
                .header("Authorization", authHeader(token))
                .build()
            val response = http.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return@withContext Result.failure(Exception("HTTP ${response.code}")) }
            // A missing body parses as an empty object, which has no "messages" key, so the call
            // succeeds with an empty list.
            val body = response.body?.string() ?: "{}"
            val messages = Json.parseToJsonElement(body).jsonObject["messages"]?.jsonArray
                ?.mapNotNull { el ->
                    val obj = el.jsonObject
                    StratoMessage(
                        id = obj["uid"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                        subject = obj["subject"]?.jsonPrimitive?.contentOrNull ?: "(kein Betreff)",
                        from = obj["from"]?.jsonPrimitive?.contentOrNull ?: "",
                        date = obj["date"]?.jsonPrimitive?.contentOrNull,
                        snippet = obj["preview"]?.jsonPrimitive?.contentOrNull ?: "",
                        body = obj["body"]?.jsonPrimitive?.contentOrNull,
                        isRead = !(obj["unread"]?.jsonPrimitive?.booleanOrNull ?: false)
                    )
                } ?: emptyList()
            Result.success(messages)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

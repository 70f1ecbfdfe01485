/*
 * Denies a request by id by posting a JSON body that carries the given note, and wraps the outcome
 * in a Result. The blocking call runs on the IO dispatcher. Any exception from building, sending
 * or checking the call reaches the outer catch and becomes a failure.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.denyRequestBlock(id: Int, token: String, note: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // The body is a one-key object; for example, the note "duplicate" gives
            // {"note":"duplicate"}.
            val body = buildJsonObject { put("note", note) }
                .toString().toRequestBody(JSON_MT)
            val response = http.newCall(
                Request.Builder()
                    .url("$API_BASE/api/requests/$id/deny")
                    .header("Authorization", authHeader(token))
                    .post(body)
                    .build()
            ).execute()
            if (!response.isSuccessful) {
                // Prefer the server's "detail" message over the bare status code
                val detail = try {
                    // A missing or unparsable body, or one that is not an object, throws here and
                    // leaves detail null, so the message falls back to a status text such as "HTTP
                    // 403".
                    val json = Json.parseToJsonElement(response.body?.string() ?: "")
                    json.jsonObject["detail"]?.jsonPrimitive?.contentOrNull
                } catch (e: Exception) {
                    null
                }
                throw Exception(detail ?: "HTTP ${response.code}")
            }
            response.close()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

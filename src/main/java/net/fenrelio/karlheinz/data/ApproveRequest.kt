/*
 * Sends an approval with a free-text note for one request and reports the outcome as a Result,
 * running the blocking OkHttp call on the IO dispatcher. On failure the server's JSON detail
 * message becomes the exception text.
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

/** POST /api/requests/{id}/approve { note } */
suspend fun ApiClient.approveRequestBlock(id: Int, token: String, note: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject { put("note", note) }
            .toString()
            .toRequestBody(JSON_MT)
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/requests/$id/approve")
                .header("Authorization", authHeader(token))
                .post(body)
                .build()
        ).execute()
        // The body is not read on success, so closing the response here releases the connection.
        if (response.isSuccessful) { response.close(); Result.success(Unit) }
        else {
            // Prefer the server's "detail" message, fall back to the status code
            val detail = try {
                val text = response.body?.string().orEmpty()
                // A non-object body or a non-primitive detail throws into the catch, and a missing
                // or null detail gives null, so a 403 with an empty body becomes the message HTTP
                // 403.
                Json.parseToJsonElement(text).jsonObject["detail"]?.jsonPrimitive?.contentOrNull
            } catch (e: Exception) {
                null
            } ?: "HTTP ${response.code}"
            Result.failure(Exception(detail))
        }
    } catch (e: Exception) {
        // Network and I/O errors are returned rather than thrown, so callers only inspect the
        // Result.
        Result.failure(e)
    }
}

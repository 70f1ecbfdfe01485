/*
 * Archives one mail by sending its identifier as the JSON field uid in a POST on the IO
 * dispatcher, and maps the reply to success or a failure naming the HTTP status.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/strato/archive — archive a single Strato mail by UID. */
suspend fun ApiClient.archiveStratoMailBlock(token: String, id: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject { put("uid", id) }.toString().toRequestBody(JSON_MT)
        val resp = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/strato/archive")
                .header("Authorization", authHeader(token))
                .post(body)
                .build()
        ).execute()
        // Closing before the status check works because the code and success flag stay readable
        // after the body is released.
        resp.close()
        if (resp.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${resp.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/*
 * Builds a JSON body {"done": ...}, sends it to API_BASE/api/tasks/<taskId> with the shared http
 * client and bearer header, and blocks on execute inside the IO dispatcher.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Sets the done flag of a task via PATCH; HTTP errors become a failed Result.
suspend fun ApiClient.updateTaskBlock(taskId: String, token: String, done: Boolean): Result<Unit> =
    withContext(Dispatchers.IO) {
        try {
            val body = buildJsonObject { put("done", done) }
                .toString()
                .toRequestBody(JSON_MT)
            val res = http.newCall(
                Request.Builder()
                    .url("$API_BASE/api/tasks/$taskId")
                    .header("Authorization", authHeader(token))
                    .patch(body)
                    .build()
            ).execute()
            // Closing releases the connection without reading the body; code and isSuccessful stay
            // readable after the close.
            res.close()
            // isSuccessful covers 200 to 299, so 204 gives success and 404 gives a failure with
            // the message "HTTP 404".
            if (res.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("HTTP ${res.code}"))
        } catch (e: Exception) { Result.failure(e) }
    }

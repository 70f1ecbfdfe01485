/*
 * Posts the JSON body {"action": action} to the goat command endpoint with the header built from
 * token, running on the IO dispatcher. Success carries no data, a non-2xx status becomes a failure
 * with its code, and any thrown exception is returned as a failure.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sendet [action] an `/api/goat/command`. */
internal suspend fun ApiClient.setGoatActionBlock(token: String, action: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject { put("action", action) }
            .toString().toRequestBody(JSON_MT)
        val req = Request.Builder()
            .url("$API_BASE/api/goat/command")
            .header("Authorization", authHeader(token))
            .post(body)
            .build()
        val resp = http.newCall(req).execute()
        // The body is never read, so the response is closed first; its status stays readable after
        // closing.
        resp.close()
        if (resp.isSuccessful) Result.success(Unit)
        else Result.failure(Exception("HTTP ${resp.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

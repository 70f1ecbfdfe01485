package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/notifications/test — ask the backend to send a test notification. */
internal suspend fun ApiClient.sendTestNotificationBlock(token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // POST needs a body, so an empty JSON object is sent. The response body is never read.
        val r = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/notifications/test")
                .header("Authorization", authHeader(token))
                .post("{}".toRequestBody(JSON_MT))
                .build(),
        ).execute()
        r.close()
        // Any non-2xx status becomes a failure carrying only the code, e.g. "HTTP 401".
        if (r.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${r.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

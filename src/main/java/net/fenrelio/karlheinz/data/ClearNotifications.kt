/*
 * Issues a body-less DELETE for the notifications collection on the IO dispatcher; a 2xx status
 * gives success, any other status a failure with its code, and thrown errors are returned as
 * failures.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** DELETE /api/notifications — clear all notifications. */
suspend fun ApiClient.clearNotificationsBlock(token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val r = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/notifications")
                .header("Authorization", authHeader(token))
                .delete()
                .build(),
        ).execute()
        r.close()
        if (r.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${r.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

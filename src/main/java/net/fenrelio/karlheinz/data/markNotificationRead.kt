/*
 * Marks one notification as read with an authenticated POST of an empty JSON object. Only the
 * status code decides the result, because the response body is never read.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun markNotificationReadBlock(id: String, token: String): Result<Unit> =
    withContext(Dispatchers.IO) {
        try {
            val resp = ApiClient.http.newCall(
                Request.Builder()
                    .url("$API_BASE/api/notifications/${ApiClient.enc(id)}/read")
                    .header("Authorization", ApiClient.authHeader(token))
                    .post("{}".toRequestBody(ApiClient.JSON_MT)).build(),
            ).execute()
            // Closing before the status check is fine because only the status code is used
            // afterwards. It releases the response on both outcomes.
            resp.close()
            if (resp.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

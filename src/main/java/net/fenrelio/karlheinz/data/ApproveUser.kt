/*
 * Approves one user account by name through a blocking POST on the IO dispatcher, returning
 * success or a failure carrying the HTTP status.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/admin/users/{username}/approve — approve a user account. */
suspend fun ApiClient.approveUserBlock(username: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // The endpoint needs nothing beyond the path, so an empty JSON object satisfies OkHttp's
        // need for a POST body.
        val body = "{}".toRequestBody(JSON_MT)
        val r = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/admin/users/${enc(username)}/approve")
                .header("Authorization", authHeader(token))
                .post(body)
                .build(),
        ).execute()
        r.close()
        if (r.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${r.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

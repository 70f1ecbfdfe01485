/*
 * Sends an authenticated DELETE for one user to the admin users endpoint on the IO dispatcher. It
 * returns success, or the caught exception, as a Result.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun ApiClient.deleteUserBlock(
    username: String,
    token: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/admin/users/${enc(username)}")
                .header("Authorization", authHeader(token))
                .delete()
                .build()
        ).execute()
        // The body is never read, so it is released at once; the code and isSuccessful can still
        // be read afterwards, and any non-2xx code becomes a failure.
        response.close()
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/*
 * Sends a DELETE to the user API-key endpoint, with no key identifier in the path, on the IO
 * dispatcher; a 2xx status gives success, anything else a failure naming the code.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun ApiClient.deleteApiKeyBlock(token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val r = http.newCall(
            Request.Builder().url("$API_BASE/api/user/api-keys")
                .header("Authorization", authHeader(token)).delete().build()
        ).execute()
        r.close()
        if (r.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${r.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

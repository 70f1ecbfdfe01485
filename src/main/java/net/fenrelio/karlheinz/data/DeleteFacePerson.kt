/*
 * Deletes one named person from the face data with a DELETE on the IO dispatcher, returning
 * success or a failure naming the HTTP status.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** DELETE /api/face/person/{name} — remove a person from the face DB. */
suspend fun ApiClient.deleteFacePersonBlock(name: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val resp = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/face/person/${enc(name)}")
                .header("Authorization", authHeader(token))
                .delete()
                .build()
        ).execute()
        resp.close()
        if (resp.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${resp.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

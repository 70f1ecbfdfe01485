package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/admin/users/{username}/role { role } — give a user account the role "user" or "admin". */
suspend fun ApiClient.changeRoleBlock(username: String, token: String, role: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject { put("role", role) }.toString().toRequestBody(JSON_MT)
        val r = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/admin/users/${enc(username)}/role")
                .header("Authorization", authHeader(token))
                .post(body)
                .build(),
        ).execute()
        r.close()
        // Any non-2xx status becomes a failure carrying only the code, e.g. "HTTP 400".
        if (r.isSuccessful) Result.success(Unit) else Result.failure(Exception("HTTP ${r.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

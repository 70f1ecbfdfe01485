/*
 * Asks the backend to reset one user's password and returns the new password as a Result. The
 * username passes through ApiClient.enc before going into the URL path, and the POST body is an
 * empty JSON object. Any non-2xx status becomes a failure carrying only the status code.
 */
package net.fenrelio.karlheinz.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Admin: Setzt das Passwort eines Benutzers zurück und liefert das neue Passwort. */
internal class ApiClientResetUserPasswordBlock(
    private val username: String,
    private val token: String,
) {
    suspend operator fun invoke(): Result<String> = try {
        val req = Request.Builder()
            .url("$API_BASE/api/admin/users/${ApiClient.enc(username)}/reset-password")
            .header("Authorization", ApiClient.authHeader(token))
            .post("{}".toRequestBody(ApiClient.JSON_MT))
            .build()
        val resp = ApiClient.http.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); throw Exception("HTTP ${resp.code}") }
        val jsonBody = resp.body?.string() ?: "{}"
        // A non-object JSON root throws here and ends up as Result.failure. If both "new_password"
        // and "password" are absent or null, the placeholder text is returned as a success.
        val obj = Json.parseToJsonElement(jsonBody).jsonObject
        // Backend gibt "new_password" zurück
        Result.success(
            obj["new_password"]?.jsonPrimitive?.contentOrNull
                ?: obj["password"]?.jsonPrimitive?.contentOrNull  // Fallback
                ?: "(kein Passwort)"
        )
    } catch (e: Exception) {
        Result.failure(e)
    }
}

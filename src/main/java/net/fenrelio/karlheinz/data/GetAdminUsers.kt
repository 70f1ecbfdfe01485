/*
 * Fetches the admin user list and maps each JSON entry to an AdminUser, filling absent fields with
 * defaults. The request runs on the IO dispatcher. Every exception, including an HTTP error or
 * malformed JSON, is returned as a Result failure.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun ApiClient.getAdminUsersBlock(token: String): Result<List<AdminUser>> = withContext(Dispatchers.IO) {
    try {
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/admin/users")
                .header("Authorization", authHeader(token))
                .build()
        ).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
        // A null body is parsed as an empty object, so with no "users" key the result is an empty
        // list rather than a failure.
        val json = Json.parseToJsonElement(response.body?.string() ?: "{}")
        val users = json.jsonObject["users"]
        val list = users?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            // Entries without a username are dropped, but any element that is not an object throws
            // and fails the whole call.
            val username = obj["username"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // The defaults are role "user", email null, approved false and active true.
            AdminUser(
                username = username,
                role     = obj["role"]?.jsonPrimitive?.contentOrNull ?: "user",
                email    = obj["email"]?.jsonPrimitive?.contentOrNull,
                approved = obj["approved"]?.jsonPrimitive?.booleanOrNull ?: false,
                active   = obj["active"]?.jsonPrimitive?.booleanOrNull ?: true
            )
        } ?: emptyList()
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

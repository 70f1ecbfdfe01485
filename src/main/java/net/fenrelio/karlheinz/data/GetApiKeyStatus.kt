/*
 * Reads the caller's API key status from the user API-key endpoint on the IO dispatcher. It
 * returns the status as an ApiKeyStatus inside a Result, and HTTP errors and parse errors become
 * failures.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun ApiClient.getApiKeyStatusBlock(token: String): Result<ApiKeyStatus> =
    withContext(Dispatchers.IO) {
        try {
            val response = http.newCall(
                Request.Builder()
                    .url("$API_BASE/api/user/api-keys")
                    .header("Authorization", authHeader(token))
                    .build()
            ).execute()
            // A non-2xx response is closed before the throw and gives a failure message such as
            // "HTTP 401".
            if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
            // A null body becomes an empty object, so every field takes its default: hasOwnKey
            // false, source "shared", keyPreview null and hasServerKey false.
            val json = Json.parseToJsonElement(response.body?.string() ?: "{}").jsonObject
            Result.success(
                ApiKeyStatus(
                    hasOwnKey  = json["has_own_key"]?.jsonPrimitive?.booleanOrNull ?: false,
                    source     = json["source"]?.jsonPrimitive?.contentOrNull ?: "shared",
                    keyPreview = json["key_preview"]?.jsonPrimitive?.contentOrNull,
                    hasServerKey = json["has_server_key"]?.jsonPrimitive?.booleanOrNull ?: false
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

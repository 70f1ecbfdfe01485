/*
 * Fetches the wildlife pi_token on the IO dispatcher and wraps it in a Result, so HTTP error
 * codes, network errors and JSON errors all reach the caller as failures instead of exceptions.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun getWildlifePiTokenBlock(token: String): Result<String> =
    withContext(Dispatchers.IO) {
        try {
            val resp = ApiClient.http.newCall(
                Request.Builder().url("$API_BASE/api/wildlife/pi_token")
                    .header("Authorization", ApiClient.authHeader(token)).build(),
            ).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
            val bodyText = resp.body?.string() ?: "{}"
            // A null body parses as an empty object, and a missing or JSON-null "token" still
            // succeeds with an empty string, so callers must treat "" as having no token.
            Result.success(Json.parseToJsonElement(bodyText).jsonObject["token"]?.jsonPrimitive?.contentOrNull ?: "")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

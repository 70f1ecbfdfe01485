/*
 * Asks the server for a standup with an authenticated POST of an empty JSON object and returns the
 * text it sends back, on the IO dispatcher. Every error comes back as a failed Result.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun postStandupBlock(token: String): Result<String> =
    withContext(Dispatchers.IO) {
        try {
            val resp = ApiClient.http.newCall(
                Request.Builder().url("$API_BASE/api/standup")
                    .header("Authorization", ApiClient.authHeader(token))
                    .post("{}".toRequestBody(ApiClient.JSON_MT)).build(),
            ).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
            // rawText is kept apart from bodyText so that a null body parses as "{}" and ends in
            // "(leer)". An empty or non-object body makes parsing throw and becomes a failure, so
            // the raw-text fallback only covers JSON objects lacking both keys.
            val rawText = resp.body?.string()
            val bodyText = rawText ?: "{}"
            val j = Json.parseToJsonElement(bodyText).jsonObject
            // Prefers "standup", then "text", then the raw response body
            Result.success(
                j["standup"]?.jsonPrimitive?.contentOrNull
                    ?: j["text"]?.jsonPrimitive?.contentOrNull
                    ?: rawText
                    ?: "(leer)",
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

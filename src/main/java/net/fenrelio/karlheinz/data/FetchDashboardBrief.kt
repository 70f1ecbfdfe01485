/*
 * Fetches the dashboard's brief text as a Result, taking "brief" first, then "text", and "(leer)"
 * when neither holds a value.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/dashboard/brief → brief string */
suspend fun getDashboardBriefBlock(token: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val resp = ApiClient.http.newCall(
            Request.Builder()
                .url("$API_BASE/api/dashboard/brief")
                .header("Authorization", ApiClient.authHeader(token))
                .build()
        ).execute()
        // The response is closed here because this failure path never reads the body, which would
        // otherwise release it.
        if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
        val body = resp.body?.string() ?: "{}"
        // A null body parses as an empty object and yields "(leer)", while JSON that is not an
        // object throws and becomes a failure below.
        val obj = Json.parseToJsonElement(body).jsonObject
        Result.success(
            obj.strOrNull("brief")
                ?: obj.strOrNull("text")
                ?: "(leer)"
        )
    } catch (e: Exception) {
        Result.failure(e)
    }
}

private fun JsonObject.strOrNull(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

/*
 * Loads the changelog with authentication on the IO dispatcher and converts each entry to a
 * ChangelogEntry. It returns the list, or the caught exception, as a Result.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun ApiClient.getChangelogBlock(token: String): Result<List<ChangelogEntry>> = withContext(Dispatchers.IO) {
    try {
        val response = http.newCall(
            Request.Builder()
                .url("$API_BASE/api/changelog")
                .header("Authorization", authHeader(token))
                .build()
        ).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
        val json = Json.parseToJsonElement(response.body?.string() ?: "{}")
        // A missing "entries" key yields an empty list. A missing date or title becomes an empty
        // string, and missing items become an empty list.
        val list = json.jsonObject["entries"]?.jsonArray?.map { entry ->
            val obj = entry.jsonObject
            // Each items element must be a JSON primitive. An array or object there throws and
            // fails the whole call, as does an entry that is not an object.
            ChangelogEntry(
                date  = obj["date"]?.jsonPrimitive?.content ?: "",
                title = obj["title"]?.jsonPrimitive?.content ?: "",
                items = obj["items"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            )
        } ?: emptyList()
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

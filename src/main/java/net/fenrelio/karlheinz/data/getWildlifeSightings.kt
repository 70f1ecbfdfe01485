/*
 * Loads one page of wildlife sightings on the IO dispatcher and maps the "sightings" array of the
 * JSON reply into WildlifeSighting objects. The caller drives paging, because limit and offset go
 * straight into the query string. Any HTTP error status, I/O error or malformed JSON comes back as
 * a failed Result instead of being thrown.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun getWildlifeSightingsBlock(
    limit: Int,
    offset: Int,
    token: String,
): Result<List<WildlifeSighting>> =
    withContext(Dispatchers.IO) {
        try {
            val resp = ApiClient.http.newCall(
                Request.Builder()
                    .url("$API_BASE/api/wildlife/sightings?limit=$limit&offset=$offset")
                    .header("Authorization", ApiClient.authHeader(token)).build(),
            ).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
            val bodyText = resp.body?.string() ?: "{}"
            // If the "sightings" key is missing, the result is an empty list, not a failure. If
            // the key is present but not an array, jsonArray throws and the catch turns that into
            // a failure.
            val arr = Json.parseToJsonElement(bodyText).jsonObject["sightings"]?.jsonArray
            // Entries without a numeric id are skipped
            val list = arr?.mapNotNull { elem ->
                val o = elem.jsonObject
                val id = o["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                // API_BASE is always prefixed, so image_url must be a path. Without it the path
                // comes from the id, e.g. id 42 gives API_BASE plus "/api/wildlife/image/42".
                // pi_name and timestamp default to "", while type and confidence stay null.
                WildlifeSighting(
                    id = id,
                    piName = o["pi_name"]?.jsonPrimitive?.contentOrNull ?: "",
                    timestamp = o["timestamp"]?.jsonPrimitive?.contentOrNull ?: "",
                    animalType = o["animal_type"]?.jsonPrimitive?.contentOrNull,
                    animalConfidence = o["animal_confidence"]?.jsonPrimitive?.floatOrNull,
                    imageUrl = "$API_BASE${o["image_url"]?.jsonPrimitive?.contentOrNull ?: "/api/wildlife/image/$id"}",
                )
            } ?: emptyList()
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

/*
 * Sends an authorized GET for the enrolled persons and parses the JSON "persons" array into
 * FacePerson values. Any HTTP or parse error is caught and returned as a failed Result instead of
 * propagating.
 */
package net.fenrelio.karlheinz.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** GET /api/face/persons – returns the list of enrolled persons. Blocking! */
fun getFacePersonsBlock(token: String): Result<List<FacePerson>> = try {
    val resp = ApiClient.http.newCall(
        Request.Builder()
            .url("$API_BASE/api/face/persons")
            .header("Authorization", ApiClient.authHeader(token))
            .build(),
    ).execute()

    // A non-2xx response is closed before throwing, so a 401 ends up as a failure with the message
    // "HTTP 401".
    if (!resp.isSuccessful) { resp.close(); throw Exception("HTTP ${resp.code}") }

    val body = resp.body?.string() ?: "{}"
    val root = Json.parseToJsonElement(body).jsonObject
    Result.success(
        root["persons"]?.jsonArray?.mapNotNull { el ->
            val obj  = el.jsonObject
            // Entries without a name are skipped, and a missing or non-integer samples value
            // counts as 0.
            val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val samples = obj["samples"]?.jsonPrimitive?.intOrNull ?: 0
            FacePerson(name, samples)
        } ?: emptyList()
    )
} catch (e: Exception) {
    Result.failure(e)
}

/*
 * Loads the Graubach state by sending five authenticated GET requests in parallel, one per
 * endpoint, and turning each JSON body into typed values. Each body is parsed as an object,
 * falling back to empty, so a missing key gives an empty list, a false flag or a default instead
 * of an error. The responses list is read by position, so the order of the async calls must match
 * indices 0 to 4 below. Any exception, from a request or from a malformed element, becomes
 * Result.failure.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Appends the path directly to API_BASE, so each path passed in starts with a slash.
 */
internal fun graubachRequest(authHeader: String, path: String): Request =
    Request.Builder()
        .url("$API_BASE$path")
        .header("Authorization", authHeader)
        .build()

// Unreadable or non-object bodies count as an empty object
private fun parseObjectOrEmpty(body: ResponseBody?): JsonObject =
    try {
        // Reading the body with string() also closes it. A top-level array or a parse error ends
        // in the catch below.
        Json.parseToJsonElement(body?.string() ?: "{}").jsonObject
    } catch (e: Exception) {
        JsonObject(emptyMap())
    }

/**
 * Runs on the IO dispatcher because execute() blocks the thread until the response arrives.
 */
suspend fun ApiClient.getGraubachStateBlock(token: String): Result<ApiClient.GraubachState> = withContext(Dispatchers.IO) {
    try {
        val auth = ApiClient.authHeader(token)
        // Every call is awaited. If any threw, the responses that did arrive are closed and the
        // first failure is rethrown, so one failed endpoint fails the whole state.
        val results = supervisorScope {
            // supervisorScope stops one failing async from cancelling the others, so every result
            // can be collected and the successful responses closed.
            listOf(
                async { ApiClient.http.newCall(graubachRequest(auth, "/api/me/graubach/rooms")).execute() },
                async { ApiClient.http.newCall(graubachRequest(auth, "/api/me/graubach/steckdosen")).execute() },
                async { ApiClient.http.newCall(graubachRequest(auth, "/api/me/graubach/info")).execute() },
                async { ApiClient.http.newCall(graubachRequest(auth, "/api/me/graubach/ziegenschredder")).execute() },
                async { ApiClient.http.newCall(graubachRequest(auth, "/api/me/graubach/cameras")).execute() },
            ).map { runCatching { it.await() } }
        }
        results.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { e -> results.forEach { it.getOrNull()?.close() }; throw e }
        val responses = results.map { it.getOrThrow() }

        val roomsJson = parseObjectOrEmpty(responses[0].body)
        val steckdosenJson = parseObjectOrEmpty(responses[1].body)
        val infoJson = parseObjectOrEmpty(responses[2].body)
        val goatJson = parseObjectOrEmpty(responses[3].body)
        val camerasJson = parseObjectOrEmpty(responses[4].body)

        // An element that is not an object throws and fails the whole state. An entry without a
        // room name is dropped, and missing numbers default to 0f: {"room":"Bad"} becomes Bad at
        // 0f/0f with an empty mode.
        val rooms = roomsJson["rooms"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            val name = obj["room"]?.jsonPrimitive?.contentOrNull
                ?: return@mapNotNull null
            ApiClient.ThermoRoom(
                room = name,
                temperature = obj["temperature"]?.jsonPrimitive?.floatOrNull ?: 0f,
                target = obj["target"]?.jsonPrimitive?.floatOrNull ?: 0f,
                mode = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } ?: emptyList()

        val steckdosen = steckdosenJson["steckdosen"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            val name = obj["name"]?.jsonPrimitive?.contentOrNull
                ?: return@mapNotNull null
            ApiClient.Steckdose(
                name = name,
                topic = obj["topic"]?.jsonPrimitive?.contentOrNull ?: "",
                an = obj["an"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        } ?: emptyList()

        // The info map is filled only when available is true. Otherwise it is empty, even if other
        // keys were sent.
        val infoAvailable = infoJson["available"]?.jsonPrimitive?.booleanOrNull ?: false
        // Non-primitive values are kept as their JSON text
        val info = if (infoAvailable)
            // For {"available":true,"mode":"eco","tags":[1,2]} the map holds mode to eco and tags
            // to [1,2].
            infoJson.filterKeys { it != "available" }
                .mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }
        else emptyMap()

        val goatAvailable = goatJson["available"]?.jsonPrimitive?.booleanOrNull ?: false
        // Null when unavailable. When present, battery stays null if absent, while age_seconds
        // falls back to 0.
        val ziegenschredder = if (goatAvailable)
            ApiClient.GoatStatus(
                available = true,
                status = goatJson["status"]?.jsonPrimitive?.contentOrNull ?: "",
                battery = goatJson["battery"]?.jsonPrimitive?.intOrNull,
                ageSeconds = goatJson["age_seconds"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        else null

        // A camera is kept only when name, slug and snapshot are all present and non-null.
        val cameras = camerasJson["cameras"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            ApiClient.CameraInfo(
                name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                slug = obj["slug"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                snapshot = obj["snapshot"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
            )
        } ?: emptyList()

        // The constructor arguments are positional, so this order must follow GraubachState's
        // parameters.
        Result.success(ApiClient.GraubachState(rooms, steckdosen, infoAvailable, info, ziegenschredder, cameras))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

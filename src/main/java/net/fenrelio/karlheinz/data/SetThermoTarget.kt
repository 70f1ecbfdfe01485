/*
 * Posts the room name and target temperature as JSON to a command endpoint on the IO dispatcher.
 * For example, room "Bad" with 21.5f sends {"room":"Bad","target":21.5}. Any non-2xx status or
 * thrown exception becomes a failure, and success carries no data.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Setzt die Soll-Temperatur im Raum [room]. */
internal suspend fun ApiClient.setThermoTargetBlock(token: String, room: String, target: Float): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject {
            put("room", room)
            // The target is written as a JSON number, not rounded and not quoted.
            put("target", target)
        }.toString().toRequestBody(JSON_MT)
        val req = Request.Builder()
            .url("$API_BASE/api/innogy/command")
            .header("Authorization", authHeader(token))
            .post(body)
            .build()
        val resp = http.newCall(req).execute()
        resp.close()
        // The status is read after close; only 2xx counts as success.
        if (resp.isSuccessful) Result.success(Unit)
        else Result.failure(Exception("HTTP ${resp.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

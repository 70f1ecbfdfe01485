/*
 * Posts the socket name and switch state as JSON to the garden socket endpoint on the IO
 * dispatcher. For example, name "Pumpe" with on true sends {"name":"Pumpe","on":true}. A non-2xx
 * status or a thrown exception becomes a failure, and success carries no data.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Schaltet die Garten-Steckdose [name] an oder aus. */
internal suspend fun ApiClient.setSteckdoseBlock(token: String, name: String, on: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject {
            put("name", name)
            // The flag is written as a JSON boolean, not as a string.
            put("on", on)
        }.toString().toRequestBody(JSON_MT)
        val req = Request.Builder()
            .url("$API_BASE/api/garten/steckdose")
            .header("Authorization", authHeader(token))
            .post(body)
            .build()
        val resp = http.newCall(req).execute()
        // The response is closed unread before its status is checked.
        resp.close()
        if (resp.isSuccessful) Result.success(Unit)
        else Result.failure(Exception("HTTP ${resp.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

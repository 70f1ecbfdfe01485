/*
 * Fetches the server's system status from the /api/system endpoint and maps it into a SystemData
 * value wrapped in a Result. The blocking OkHttp call runs on the IO dispatcher, so any coroutine
 * can call it. A non-2xx status, a missing required section or a thrown parse error each ends as
 * Result.failure, not as an escaping exception.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Request

suspend fun getSystemDataBlock(token: String): Result<SystemData> = withContext(Dispatchers.IO) {
    try {
        val response = ApiClient.http.newCall(
            Request.Builder()
                .url("$API_BASE/api/system")
                .header("Authorization", ApiClient.authHeader(token))
                .build()
        ).execute()
        // The body of a failed response is never read, so it is closed here. The message carries
        // only the status code, for example "HTTP 401".
        if (!response.isSuccessful) { response.close(); return@withContext Result.failure(Exception("HTTP ${response.code}")) }

        // A missing body is parsed as an empty object, which then fails the cpu check below with
        // "no cpu".
        val root = Json.parseToJsonElement(response.body?.string() ?: "{}").jsonObject
        // The cpu, memory and disk sections are required, while the network and services sections
        // are optional.
        val cpu = root["cpu"]?.jsonObject ?: return@withContext Result.failure(Exception("no cpu"))
        val mem = root["memory"]?.jsonObject ?: return@withContext Result.failure(Exception("no mem"))
        val disk = root["disk"]?.jsonObject ?: return@withContext Result.failure(Exception("no disk"))
        val net = root["network"]?.jsonObject
        // Each service maps to its primitive text. A JSON null becomes "unknown", and a
        // non-primitive value throws, which the catch turns into a failure.
        val svcs = (root["services"]?.jsonObject ?: JsonObject(emptyMap()))
            .mapValues { (_, v) -> v.jsonPrimitive.contentOrNull ?: "unknown" }

        Result.success(
            SystemData(
                cpuPercent = cpu["percent"]?.jsonPrimitive?.floatOrNull ?: 0f,
                cpuLoad = "${cpu["load1"]?.jsonPrimitive?.content} / ${cpu["load5"]?.jsonPrimitive?.content}",
                cpuCount = cpu["count"]?.jsonPrimitive?.intOrNull ?: 0,
                memUsedGb = mem["used_gb"]?.jsonPrimitive?.floatOrNull ?: 0f,
                memTotalGb = mem["total_gb"]?.jsonPrimitive?.floatOrNull ?: 0f,
                memPercent = mem["percent"]?.jsonPrimitive?.floatOrNull ?: 0f,
                diskUsedGb = disk["used_gb"]?.jsonPrimitive?.floatOrNull ?: 0f,
                diskTotalGb = disk["total_gb"]?.jsonPrimitive?.floatOrNull ?: 0f,
                diskPercent = disk["percent"]?.jsonPrimitive?.floatOrNull ?: 0f,
                uptime = root["uptime"]?.jsonPrimitive?.content ?: "?",
                netSentGb = net?.get("sent_gb")?.jsonPrimitive?.floatOrNull ?: 0f,
                netRecvGb = net?.get("recv_gb")?.jsonPrimitive?.floatOrNull ?: 0f,
                services = svcs,
            )
        )
    } catch (e: Exception) { Result.failure(e) }
}

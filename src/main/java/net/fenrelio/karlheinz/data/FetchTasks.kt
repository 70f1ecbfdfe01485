/*
 * Fetches the task list from /api/tasks and turns each JSON object in its tasks array into a Task,
 * returned inside a Result. The request runs blocking on the IO dispatcher, and any thrown error
 * becomes Result.failure.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Request

suspend fun getTasksBlock(token: String): Result<List<Task>> = withContext(Dispatchers.IO) {
    try {
        val response = ApiClient.http.newCall(
            Request.Builder()
                .url("$API_BASE/api/tasks")
                .header("Authorization", ApiClient.authHeader(token))
                .build()
        ).execute()
        if (!response.isSuccessful) { response.close(); return@withContext Result.failure(Exception("HTTP ${response.code}")) }

        val root = Json.parseToJsonElement(response.body?.string() ?: "{}").jsonObject
        // A body with no tasks array counts as a success with an empty list, not as an error.
        val arr = root["tasks"]?.jsonArray ?: return@withContext Result.success(emptyList())

        Result.success(arr.mapNotNull { el ->
            val obj = el.jsonObject
            Task(
                id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                key = obj["key"]?.jsonPrimitive?.contentOrNull,
                project = obj["project"]?.jsonPrimitive?.contentOrNull,
                assignee = obj["assignee"]?.jsonPrimitive?.contentOrNull,
                priority = obj["priority"]?.jsonPrimitive?.contentOrNull,
                source = obj["source"]?.jsonPrimitive?.contentOrNull ?: "",
                done = obj["done"]?.jsonPrimitive?.booleanOrNull ?: false,
                context = obj["context"]?.jsonPrimitive?.contentOrNull ?: "",
                action = obj["action"]?.jsonPrimitive?.contentOrNull ?: "",
                actionUrl = obj["action_url"]?.jsonPrimitive?.contentOrNull,
            )
        })
    } catch (e: Exception) { Result.failure(e) }
}

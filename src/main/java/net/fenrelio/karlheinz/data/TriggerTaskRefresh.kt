/*
 * Fires a POST with an empty JSON object body at the task refresh endpoint on the IO dispatcher
 * and returns nothing.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Stößt im Backend einen Task-Refresh an. Fehler werden ignoriert. */
internal suspend fun ApiClient.triggerTaskRefreshBlock(token: String) {
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$API_BASE/api/tasks/refresh")
                .header("Authorization", authHeader(token))
                .post("{}".toRequestBody(JSON_MT))
                .build()
            // The response is closed unread and its status is not checked, so the caller cannot
            // tell whether the refresh was accepted.
            http.newCall(req).execute().close()
        } catch (_: Exception) { /* best-effort */ }
    }
}

package net.fenrelio.karlheinz.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okhttp3.Response

/**
 * Fires all Graubach API calls in parallel using coroutines.
 * Responses are returned in call order (0-indexed):
 *   0 = innogy     1 = steckdosen   2 = bms   3 = goat   4 = cameras
 */
suspend fun CoroutineScope.fetchGraubachResponses(auth: String): List<Response> = listOf(
    async { ApiClient.http.newCall(graubachRequest(auth, "/api/innogy/state")).execute() },
    async { ApiClient.http.newCall(graubachRequest(auth, "/api/garten/steckdosen")).execute() },
    async { ApiClient.http.newCall(graubachRequest(auth, "/api/bms")).execute() },
    async { ApiClient.http.newCall(graubachRequest(auth, "/api/goat")).execute() },
    async { ApiClient.http.newCall(graubachRequest(auth, "/api/graubach/cameras")).execute() },
).map { it.await() }

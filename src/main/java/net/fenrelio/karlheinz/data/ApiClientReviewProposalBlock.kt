/*
 * Sends a review decision for one proposal as a JSON POST and reports success or failure as a
 * Result. The decision string is sent unchanged, and the "comment" key is left out entirely when
 * the comment is blank.
 */
package net.fenrelio.karlheinz.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** User: Genehmigt oder lehnt einen Vorschlag ab. */
internal class ApiClientReviewProposalBlock(
    private val id: String,
    private val token: String,
    private val decision: String,
    private val comment: String,
) {
    suspend operator fun invoke(): Result<Unit> = try {
        val body = buildJsonObject {
            put("decision", decision)
            if (comment.isNotBlank()) put("comment", comment)
        }
        val req = Request.Builder()
            .url("$API_BASE/api/proposals/${id}/review")
            .header("Authorization", ApiClient.authHeader(token))
            .post(body.toString().toRequestBody(ApiClient.JSON_MT))
            .build()
        val resp = ApiClient.http.newCall(req).execute()
        // The response is closed before the status check, and resp.code stays readable after
        // closing, so a rejection still reports, for example, "HTTP 403".
        resp.close()
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

package net.fenrelio.karlheinz.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ApiClient – API-Keys speichern.
 *
 * Ruft `POST /api/user/api-keys` auf und übermittelt den
 * Anthropic-API-Key an das Backend. Bei Erfolg kehrt die Funktion ohne
 * Rückgabewert zurück, bei Fehler gibt sie die Backend-Fehlermeldung
 * als Exception zurück.
 */
internal class ApiClientSaveApiKeyBlock(
    private val token: String,
    private val anthropicApiKey: String,
) {
    suspend operator fun invoke(): Result<Unit> = try {
        val body = buildJsonObject {
            // The key travels only in the JSON body, never in the URL.
            put("anthropic_api_key", anthropicApiKey)
        }
        val req = Request.Builder()
            .url("$API_BASE/api/user/api-keys")
            .header("Authorization", ApiClient.authHeader(token))
            .post(body.toString().toRequestBody(ApiClient.JSON_MT))
            .build()
        val resp = ApiClient.http.newCall(req).execute()
        if (!resp.isSuccessful) {
            // If the error body is missing, not a JSON object or has no "detail" string, this
            // yields null and the message becomes the status, e.g. "HTTP 422".
            val errMsg = try {
                Json.parseToJsonElement(resp.body?.string() ?: "")
                    .jsonObject["detail"]?.jsonPrimitive?.contentOrNull
            } catch (e: Exception) {
                null
            }
            throw Exception(errMsg ?: "HTTP ${resp.code}")
        }
        resp.close()
        Result.success(Unit)
    } catch (e: Exception) {
        // Network errors and the backend message thrown above both become a failed Result here.
        Result.failure(e)
    }
}

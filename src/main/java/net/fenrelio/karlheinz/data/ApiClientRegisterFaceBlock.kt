/*
 * Uploads a face image under a given name as a multipart form POST and reports the outcome as a
 * Result. invoke builds a form with a "name" field and a JPEG file part named after that name. It
 * sends the form through the shared ApiClient HTTP client. On a non-2xx status it turns the JSON
 * "detail" field, or else the status code, into an exception. Every exception, network errors
 * included, is caught and returned as Result.failure instead of propagating.
 */
package net.fenrelio.karlheinz.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ApiClient – Gesichtserkennung: Gesicht registrieren.
 *
 * Ruft `POST /api/face/register` mit `multipart/form-data` auf.
 * Bei Erfolg kehrt die Funktion ohne Rückgabewert zurück,
 * bei Fehler gibt sie die Backend-Fehlermeldung als Exception zurück.
 */
internal class ApiClientRegisterFaceBlock(
    private val name: String,
    private val imageBytes: ByteArray,
    private val token: String,
) {
    suspend operator fun invoke(): Result<Unit> = try {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", name)
            .addFormDataPart(
                "file", "${name}.jpg",
                imageBytes.toRequestBody("image/jpeg".toMediaType())
            )
            .build()

        val req = Request.Builder()
            .url("$API_BASE/api/face/register")
            .header("Authorization", ApiClient.authHeader(token))
            .post(body)
            .build()

        // execute() is OkHttp's blocking call, so it occupies whichever thread runs this suspend
        // function.
        val resp = ApiClient.http.newCall(req).execute()
        if (!resp.isSuccessful) {
            // An empty or non-JSON body, a non-object root or a missing "detail" all yield null,
            // so a 409 without detail becomes "HTTP 409".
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
        Result.failure(e)
    }
}

/*
 * Turns the server's login reply into a LoginResult or a failed Result, on the IO dispatcher. The
 * body is read before the status check, so error responses can supply their own message. Network
 * failures, parse errors and a missing token also end up as failures, not exceptions.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Loggt Nutzer ein (POST /auth/login, form-urlencoded). */
internal suspend fun loginBlock(username: String, password: String): Result<LoginResult> =
    withContext(Dispatchers.IO) {
        try {
            val body = "username=${ApiClient.enc(username)}&password=${ApiClient.enc(password)}"
                .toRequestBody("application/x-www-form-urlencoded".toMediaType())
            val resp = ApiClient.http.newCall(
                Request.Builder().url("$API_BASE/auth/login").post(body).build(),
            ).execute()
            val bodyText = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // Falls back to the raw body when it is not a JSON object with "detail"
                val msg = try {
                    Json.parseToJsonElement(bodyText).jsonObject["detail"]?.jsonPrimitive?.content
                } catch (e: Exception) {
                    bodyText
                }
                // msg is null when the body is a JSON object without "detail", and then the fixed
                // German fallback is used. If "detail" is itself an object or array, jsonPrimitive
                // throws and the raw body becomes the message.
                return@withContext Result.failure(Exception(msg ?: "Login fehlgeschlagen"))
            }
            val j = Json.parseToJsonElement(bodyText).jsonObject
            // access_token is the only required field. username falls back to the name that was
            // entered, and role falls back to "user" when the server omits them.
            val token = j["access_token"]?.jsonPrimitive?.content
                ?: return@withContext Result.failure(Exception("Kein Token erhalten"))
            Result.success(
                LoginResult(
                    token = token,
                    username = j["username"]?.jsonPrimitive?.content ?: username,
                    role = j["role"]?.jsonPrimitive?.content ?: "user",
                ),
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

package net.fenrelio.karlheinz.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fenrelio.karlheinz.BuildConfig
import okhttp3.Request

/**
 * Asks the backend for the latest app version and installs its APK through the system installer.
 */
object UpdateChecker {

    data class UpdateInfo(val versionCode: Int, val versionName: String)

    /** GET /api/app/version → null when the backend's version_code is not newer than this build. */
    suspend fun checkForUpdate(token: String): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        try {
            val resp = ApiClient.http.newCall(
                Request.Builder().url("$API_BASE/api/app/version")
                    .header("Authorization", ApiClient.authHeader(token)).build(),
            ).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
            val j = Json.parseToJsonElement(resp.body?.string() ?: "{}").jsonObject
            // A missing or non-integer version_code reads as 0, which is never newer.
            val code = j["version_code"]?.jsonPrimitive?.intOrNull ?: 0
            val name = j["version_name"]?.jsonPrimitive?.contentOrNull ?: code.toString()
            Result.success(if (code > BuildConfig.VERSION_CODE) UpdateInfo(code, name) else null)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * GET /api/app/download into cacheDir/updates, reporting fractions 0..1 when the length is
     * known, then hands the APK to the system installer.
     */
    suspend fun downloadAndInstall(
        context: Context,
        info: UpdateInfo,
        token: String,
        onProgress: (Float) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = ApiClient.http.newCall(
                Request.Builder().url("$API_BASE/api/app/download")
                    .header("Authorization", ApiClient.authHeader(token)).build(),
            ).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
            val body = resp.body ?: return@withContext Result.failure(Exception("Leere Antwort"))
            val total = body.contentLength()
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "karlheinz-${info.versionCode}.apk")
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
            onProgress(1f)
            val uri = FileProvider.getUriForFile(context, "net.fenrelio.karlheinz.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets a non-activity context start the installer too.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

/*
 * Searches the intel endpoint for one query across several sources and flattens the per-provider
 * result arrays into a single list of IntelItem, each tagged with its provider key. The blocking
 * call runs on the IO dispatcher. HTTP errors, malformed JSON and network exceptions come back as
 * Result.failure instead of being thrown.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * Threat-Intel-Suche. Liefert pro Quelle die Treffer aus `results`
 * als flache Liste von [IntelItem].
 */
internal suspend fun ApiClient.searchIntelBlock(
    sources: List<String>,
    query: String,
    token: String,
): Result<List<IntelItem>> = withContext(Dispatchers.IO) {
    try {
        // The sources are joined before encoding, so ["a","b"] travels as the single parameter
        // value "a,b" passed through enc.
        val src = sources.joinToString(",")
        val url = "$API_BASE/api/intel?q=${enc(query)}&sources=${enc(src)}"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", authHeader(token))
            .build()
        val resp = http.newCall(req).execute()
        // On a non-2xx status the response is closed before returning, so the connection is
        // released; the failure message carries only the status code.
        if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("HTTP ${resp.code}")) }
        // A missing body becomes "{}", which has no results key and so yields an empty success.
        val text = resp.body?.string() ?: "{}"
        // jsonObject throws if the top level is not an object; the catch below turns that into a
        // failure.
        val root = Json.parseToJsonElement(text).jsonObject
        // An absent results key counts as success with no items, not as an error.
        val results = root["results"] ?: return@withContext Result.success(emptyList())
        val resultsObj = results.jsonObject
        val items = mutableListOf<IntelItem>()
        // Each value must be an array of objects; any other shape throws and fails the whole
        // search, dropping items already collected.
        for ((provider, arrEl) in resultsObj) {
            for (el in arrEl.jsonArray) {
                val obj = el.jsonObject
                // Returns null for an absent key or a JSON null, but throws if the value is an
                // object or an array.
                val ptext = { k: String -> obj[k]?.jsonPrimitive?.contentOrNull }
                // Titel-Fallback: title → value → ip, sonst generischer Text.
                val title = ptext("title")
                    ?: ptext("value")
                    ?: ptext("ip")
                    ?: "(kein Titel)"
                items.add(IntelItem(
                    source = provider,
                    title = title,
                    url = ptext("url"),
                    summary = ptext("description") ?: ptext("desc") ?: ptext("summary"),
                    date = ptext("date"),
                    by = ptext("by"),
                    score = obj["score"]?.jsonPrimitive?.intOrNull,
                    error = ptext("error"),
                ))
            }
        }
        Result.success(items)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

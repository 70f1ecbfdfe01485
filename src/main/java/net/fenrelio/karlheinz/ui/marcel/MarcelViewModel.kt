/*
 * Fetches the Proxmox VM list from the backend and sends per-VM actions, holding the list, a
 * loading flag, an error and the last action outcome as Compose state. load parses the JSON array
 * into ProxmoxVm objects sorted by vmid. vmAction posts an empty JSON body to an action URL and,
 * on success, calls load again after a pause so the list shows the change. Both run blocking
 * OkHttp calls on the IO dispatcher.
 */
package net.fenrelio.karlheinz.ui.marcel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.fenrelio.karlheinz.data.API_BASE
import net.fenrelio.karlheinz.data.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MarcelViewModel : ViewModel() {

    val vms          = mutableStateOf<List<ProxmoxVm>>(emptyList())
    val loading      = mutableStateOf(false)
    val error        = mutableStateOf<String?>(null)
    val actionResult = mutableStateOf<String?>(null)

    fun load(token: String) {
        viewModelScope.launch(Dispatchers.IO) {
            loading.value = true
            error.value   = null
            try {
                val req = Request.Builder()
                    .url("$API_BASE/api/proxmox/vms")
                    .header("Authorization", "Bearer $token")
                    .build()
                val resp = ApiClient.http.newCall(req).execute()
                // A non-2xx reply sets an error carrying the HTTP code, clears loading and returns
                // early, which leaves the previous VM list in place.
                if (!resp.isSuccessful) { resp.close(); error.value = "Proxmox offline (${resp.code})"; loading.value = false; return@launch }
                // A missing body parses as an empty list, and absent fields fall back to defaults.
                // For example, an entry without vmid gets vmid 0 and sorts ahead of positive ids.
                vms.value = Json.parseToJsonElement(resp.body?.string() ?: "[]").jsonArray.map { el ->
                    val o = el.jsonObject
                    ProxmoxVm(
                        vmid   = o["vmid"]?.jsonPrimitive?.int ?: 0,
                        name   = o["name"]?.jsonPrimitive?.content ?: "VM ${o["vmid"]}",
                        status = o["status"]?.jsonPrimitive?.content ?: "unknown",
                        mem    = o["mem"]?.jsonPrimitive?.long ?: 0L,
                        maxmem = o["maxmem"]?.jsonPrimitive?.long ?: 0L,
                        cpu    = o["cpu"]?.jsonPrimitive?.double ?: 0.0,
                        uptime = o["uptime"]?.jsonPrimitive?.long ?: 0L,
                        node   = o["node"]?.jsonPrimitive?.content ?: ""
                    )
                }.sortedBy { it.vmid }
            } catch (e: Exception) { error.value = e.message ?: "Fehler" }
            // Both success and a caught exception reach this line, so loading is cleared on every
            // path except the early return, which clears it itself.
            loading.value = false
        }
    }

    fun vmAction(token: String, vmid: Int, action: String) {
        viewModelScope.launch(Dispatchers.IO) {
            actionResult.value = null
            try {
                val req = Request.Builder()
                    .url("$API_BASE/api/proxmox/vm/$vmid/$action")
                    .header("Authorization", "Bearer $token")
                    .post("{}".toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = ApiClient.http.newCall(req).execute()
                resp.close()
                // The response code and success flag stay readable after close, since closing
                // releases only the body.
                actionResult.value = if (resp.isSuccessful) "OK" else "Fehler ${resp.code}"
                // Wait briefly, then refresh the VM list
                if (resp.isSuccessful) { delay(1500); load(token) }
            } catch (e: Exception) { actionResult.value = e.message ?: "Fehler" }
        }
    }

    /**
     * Resets the action message to null, as vmAction does when it starts.
     */
    fun clearActionResult() { actionResult.value = null }
}

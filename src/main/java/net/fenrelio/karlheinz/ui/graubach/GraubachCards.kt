/*
 * Composes the cards of a control list: switchable plugs, a power readout, camera snapshots and
 * thermostat rooms, plus a section header. Plugs and rooms come in two forms: a card that takes a
 * plain callback, and an internal row overload that binds the row to the view model and token. The
 * only local state is a camera's reload counter and a room's unsaved target. Snapshots are fetched
 * from API_BASE with the token's authorization header.
 */
package net.fenrelio.karlheinz.ui.graubach

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import net.fenrelio.karlheinz.data.API_BASE
import net.fenrelio.karlheinz.data.ApiClient

/** Section heading of the Graubach list: a 4 dp spacer, then a bold titleMedium title. */
@Composable
internal fun GraubachSectionHeader(title: String) {
    Spacer(Modifier.height(4.dp))
    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/**
 * The plug in its own full-width card. onToggle gets the value the row's toggleable passes, which
 * is the opposite of dose.an.
 */
@Composable
internal fun SteckdoseCard(dose: ApiClient.Steckdose, onToggle: (Boolean) -> Unit) {
    Card(Modifier.fillMaxWidth()) { SteckdoseRow(dose, onToggle) }
}

/**
 * The Boolean from the row is not passed on. togglePlug gets the token, the plug's name and its
 * current an state.
 */
@Composable
internal fun SteckdoseRow(steckdose: ApiClient.Steckdose, vm: GraubachViewModel, token: String) =
    SteckdoseRow(steckdose) { vm.togglePlug(token, steckdose.name, steckdose.an) }

/** The whole row is the switch, so tapping the name toggles the plug too. */
@Composable
private fun SteckdoseRow(dose: ApiClient.Steckdose, onToggle: (Boolean) -> Unit) {
    // toggleable with Role.Switch makes the whole row one click target that accessibility reports
    // as a switch. The padding comes after it, so the padded area is tappable too.
    Row(
        Modifier.fillMaxWidth().toggleable(dose.an, role = Role.Switch, onValueChange = onToggle).padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(dose.name, fontWeight = FontWeight.SemiBold)
            Text(dose.topic, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
        // A null onCheckedChange leaves the Switch display-only, so a tap on it falls to the row
        // and is handled once.
        Switch(checked = dose.an, onCheckedChange = null)
    }
}

/** The power info values, or that the bridge is offline. */
@Composable
internal fun StateCard(state: ApiClient.GraubachState) {
    // When bmsAvailable is false, the offline content is shown and bmsData is not read.
    if (!state.bmsAvailable) {
        Card(Modifier.fillMaxWidth(), content = BridgeOfflineTextContent)
        return
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Adds one label/value row per entry, in the map's iteration order. An empty map gives
            // an empty padded card.
            state.bmsData.forEach { (key, value) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(key, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    Text(value, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
internal fun CameraCard(camera: ApiClient.CameraInfo, token: String) {
    val ctx = LocalContext.current
    // The reload counter starts at 0 for each card. It survives recomposition but not the card
    // leaving composition.
    val state = remember { mutableStateOf(0) }
    Card(Modifier.fillMaxWidth()) { CameraRow(ctx, camera, token, state) }
}

/** Name, refresh button and the snapshot; each tap on refresh counts [reloads] up and loads a new picture. */
@Composable
internal fun CameraRow(ctx: Context, cam: ApiClient.CameraInfo, token: String, reloads: MutableState<Int>) {
    Column(Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(cam.name, fontWeight = FontWeight.SemiBold)
            // Incrementing the counter recomposes this row and builds a new image request.
            IconButton(onClick = { reloads.value++ }, content = RefreshIconContent)
        }
        // The snapshot path is appended to API_BASE. The disk cache is off, and the counter is set
        // as a request parameter that becomes part of the memory cache key. So a count going from
        // 0 to 1 makes a request that misses earlier cached images. The 16:9 box with Crop fills
        // the width whatever the picture's shape.
        AsyncImage(
            model = ImageRequest.Builder(ctx)
                .data("$API_BASE${cam.snapshot}")
                .addHeader("Authorization", ApiClient.authHeader(token))
                .setParameter("reload", reloads.value)
                .diskCachePolicy(CachePolicy.DISABLED)
                .build(),
            contentDescription = cam.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
    }
}

@Composable
internal fun RoomCard(room: ApiClient.ThermoRoom, onSave: (Float) -> Unit) {
    Card(Modifier.fillMaxWidth()) { RoomRow(room, onSave) }
}

@Composable
internal fun RoomRow(room: ApiClient.ThermoRoom, vm: GraubachViewModel, token: String) =
    RoomRow(room) { vm.setTarget(token, room.room, it) }

/** Name, measured temperature and mode; the target goes up or down by 0.5 and is sent on save. */
@Composable
private fun RoomRow(room: ApiClient.ThermoRoom, onSave: (Float) -> Unit) {
    // Keyed on room.target: when the loaded target changes, the local value restarts from it and
    // unsaved steps are dropped.
    var target by remember(room.target) { mutableFloatStateOf(room.target) }
    Column(Modifier.padding(16.dp)) {
        Text(room.room, fontWeight = FontWeight.SemiBold)
        // %.1f formats with the default locale, so 20.25 shows as 20.3, or with a decimal comma.
        Text("Ist ${"%.1f".format(room.temperature)} °C · ${room.mode}", color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Each tap moves only the local value by 0.5. From 21.0, two taps on plus show 22.0,
            // and nothing is sent yet.
            IconButton(onClick = { target -= 0.5f }) { Icon(Icons.Default.Remove, "Kälter") }
            Text("Soll ${"%.1f".format(target)} °C")
            IconButton(onClick = { target += 0.5f }) { Icon(Icons.Default.Add, "Wärmer") }
            Spacer(Modifier.weight(1f))
            // Sends the current local value, which stays shown until room.target changes and
            // resets it.
            Button(onClick = { onSave(target) }) { Text("Speichern") }
        }
    }
}

/*
 * Draws the room at index i of a fixed list as a full-width Card holding RoomRow, which receives
 * the shared view model and token.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import net.fenrelio.karlheinz.data.ApiClient

internal class RoomItem(
    private val items: List<ApiClient.ThermoRoom>,
    private val vm: GraubachViewModel,
    private val token: String,
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val room = items[i]
        Card(modifier = Modifier.fillMaxWidth()) { RoomRow(room, vm, token) }
    }
}

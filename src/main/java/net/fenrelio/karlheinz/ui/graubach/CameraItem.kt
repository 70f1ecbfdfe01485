/*
 * Draws the camera at a given index as a full-width Card holding CameraRow, which receives the
 * Android context, the token and a remembered integer state.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import net.fenrelio.karlheinz.data.ApiClient

/**
 * Per-row renderer for the camera list.
 */
internal class CameraItem(
    private val items: List<ApiClient.CameraInfo>,
    private val token: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The list is fixed at construction, so an index outside it throws.
        val cam = items[i]
        val ctx = LocalContext.current
        // Starts at 0 and survives recomposition of this row, but resets when the row leaves
        // composition.
        val state = remember { mutableStateOf(0) }
        Card(modifier = Modifier.fillMaxWidth()) { CameraRow(ctx, cam, token, state) }
    }
}

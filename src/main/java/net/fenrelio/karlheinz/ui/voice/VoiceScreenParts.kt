package net.fenrelio.karlheinz.ui.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds constant composable lambdas as fields, so each one is created once and shared instead of
 * being rebuilt on every call.
 */
object VoiceScreenParts {
    /**
     * Gray settings icon with no content description.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            tint = Color.Gray,
        )
    }

    /**
     * The RowScope receiver lays these items out side by side in the caller's row. The hint
     * uses a 16dp mic icon, a 6dp gap and gray 12sp text.
     */
    internal val tapToSpeakHint: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Gray,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Antippen und sprechen",
            color = Color.Gray,
            fontSize = 12.sp,
        )
    }

    /**
     * Red stop variant with a 4dp gap; its colour comes from KarlRed.
     */
    internal val finishSpeakingHint: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Stop,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = KarlRed,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Fertig sprechen",
            color = KarlRed,
            fontSize = 12.sp,
        )
    }

    /**
     * Same layout as finishSpeakingHint but gray, with the cancel label.
     */
    internal val cancelHint: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Stop,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Gray,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Abbrechen",
            color = Color.Gray,
            fontSize = 12.sp,
        )
    }
}

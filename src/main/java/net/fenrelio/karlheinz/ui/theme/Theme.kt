/*
 * Picks the Material 3 color scheme and wraps content in MaterialTheme. On Android 12 and later it
 * uses the device's dynamic light or dark colors as they are, chosen by darkTheme. Older versions
 * get the default light or dark scheme with only the primary color set to red.
 */
package net.fenrelio.karlheinz.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val redPrimary = Color(0xFFCC0000)

/**
 * Karl-Theme: nutzt ab Android 12 Material You Dynamic Color unverändert,
 * auf älteren Geräten ein Standardschema mit roter Primärfarbe.
 */
@Composable
fun KarlHeinzTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            val base = if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            base // Karl uses the phone's dynamic colors exactly
        }
        // Dynamic color needs API 31, so earlier devices fall through to these static schemes.
        // darkTheme follows the system setting unless the caller passes a value.
        darkTheme -> darkColorScheme(primary = redPrimary)
        else      -> lightColorScheme(primary = redPrimary)
    }

    MaterialTheme(colorScheme = colorScheme, content = content)
}

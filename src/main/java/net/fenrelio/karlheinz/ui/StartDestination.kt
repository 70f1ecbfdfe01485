package net.fenrelio.karlheinz.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * The object stores one lambda instance, shared by every reference to content.
 */
object StartDestination {
    // Empty navigation destination content
    internal val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { }
}

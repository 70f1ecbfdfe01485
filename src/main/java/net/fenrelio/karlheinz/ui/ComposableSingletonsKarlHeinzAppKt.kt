package net.fenrelio.karlheinz.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * The object stores one lambda instance, shared by every reference to lambda_1.
 */
object `ComposableSingletons$KarlHeinzAppKt` {
    // Empty navigation destination content
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { }
}

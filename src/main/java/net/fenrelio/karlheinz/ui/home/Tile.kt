/*
 * Holds one tile's target MainTab, label text and icon, with adminOnly defaulting to false.
 */
package net.fenrelio.karlheinz.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import net.fenrelio.karlheinz.ui.components.MainTab

data class Tile(val tab: MainTab, val label: String, val icon: ImageVector, val adminOnly: Boolean = false)

/*
 * Renders the heading of the smart-home section as a lazy list item, laid out like
 * KamerasTitleItem: a 4 dp spacer, then a bold titleMedium title.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The heading text is fixed here, and the LazyItemScope receiver lets this value go straight into
 * an item call.
 */
val SmartHomeTitleItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(4.dp))
    Text(
        text = "SmartHome (LIVISI)",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
}

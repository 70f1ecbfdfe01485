/*
 * Renders the heading of the camera section as a lazy list item: a 4 dp spacer, then a bold title
 * in the titleMedium style.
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
 * The LazyItemScope receiver matches the content type of LazyColumn's item call, so this value can
 * be passed there directly without wrapping it.
 */
val KamerasTitleItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(4.dp))
    Text(
        text = "Kameras",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
}

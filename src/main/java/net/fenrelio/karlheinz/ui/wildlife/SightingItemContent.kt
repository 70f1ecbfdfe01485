package net.fenrelio.karlheinz.ui.wildlife

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import coil.ImageLoader
import net.fenrelio.karlheinz.data.WildlifeSighting

/** Lazy list item content: shows the sighting at the given index as a card. */
class SightingItemContent(private val items: List<WildlifeSighting>, private val imageLoader: ImageLoader) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must be below items' size, else this throws.
        val sighting = items[index]
        // Every card shares this one imageLoader instance.
        SightingCard(sighting, imageLoader)
    }
}

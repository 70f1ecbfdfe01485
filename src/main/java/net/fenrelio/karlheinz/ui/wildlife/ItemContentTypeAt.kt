package net.fenrelio.karlheinz.ui.wildlife

import net.fenrelio.karlheinz.data.WildlifeSighting

/** Maps a list index to the content type of the sighting at that position. */
class ItemContentTypeAt(
    private val contentType: (WildlifeSighting) -> Any?,
    private val items: List<WildlifeSighting>
) : (Int) -> Any? {
    /**
     * Index must lie within items, else lookup throws; null is a valid type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

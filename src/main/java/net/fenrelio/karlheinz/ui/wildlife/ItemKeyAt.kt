package net.fenrelio.karlheinz.ui.wildlife

import net.fenrelio.karlheinz.data.WildlifeSighting

/** Maps a list index to the key of the sighting at that position. */
class ItemKeyAt(private val key: (WildlifeSighting) -> Any, private val items: List<WildlifeSighting>) :
    (Int) -> Any {
    /**
     * Index must lie within items, else the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Lets a lazy list's count-based items call key by index, reading each access request's key from
 * the held list.
 */
package net.fenrelio.karlheinz.ui.requests

import net.fenrelio.karlheinz.data.AccessRequest

internal class ItemKeyAt(
    private val key: (AccessRequest) -> Any,
    private val items: List<AccessRequest>,
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

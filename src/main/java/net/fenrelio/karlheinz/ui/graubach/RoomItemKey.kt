/*
 * Maps an index to the key the given function derives from the room at that position.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal class RoomItemKey(
    private val key: (ApiClient.ThermoRoom) -> Any,
    private val items: List<ApiClient.ThermoRoom>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

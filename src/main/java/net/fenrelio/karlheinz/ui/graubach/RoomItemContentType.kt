/*
 * Turns a per-room content-type function into an index-based one by looking the room up in the
 * captured list.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal class RoomItemContentType(
    private val contentType: (ApiClient.ThermoRoom) -> Any?,
    private val items: List<ApiClient.ThermoRoom>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

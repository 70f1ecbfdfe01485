/*
 * Supplies one shared content type function for room list items, treating all rooms alike.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal object NoRoomContentType : (ApiClient.ThermoRoom) -> Any? {
    /**
     * Always returns null; the room passed in is never read.
     */
    override fun invoke(room: ApiClient.ThermoRoom): Any? = null
}

package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal object NoItemKey : (ApiClient.ThermoRoom) -> Any? {
    /**
     * Always returns null; the room passed in is never read.
     */
    override fun invoke(i: ApiClient.ThermoRoom): Any? = null
}

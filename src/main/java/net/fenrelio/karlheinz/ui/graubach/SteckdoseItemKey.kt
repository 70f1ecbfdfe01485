/*
 * Maps an index to the key the given function derives from the Steckdose at that position.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal class SteckdoseItemKey(
    private val key: (ApiClient.Steckdose) -> Any,
    private val items: List<ApiClient.Steckdose>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/*
 * Turns a per-Steckdose content-type function into an index-based one by looking the entry up in
 * the captured list.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal class SteckdoseItemContentType(
    private val contentType: (ApiClient.Steckdose) -> Any?,
    private val items: List<ApiClient.Steckdose>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

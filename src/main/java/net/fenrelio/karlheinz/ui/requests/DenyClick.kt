/*
 * Click handler that marks a request for denial. It stores the request with "deny"; ActionButton
 * treats any non-"approve" value as deny.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.AccessRequest

internal class DenyClick(
    private val request: AccessRequest,
    private val actionDialog: MutableState<Pair<AccessRequest, String>?>,
) : () -> Unit {
    override fun invoke() { actionDialog.value = request to "deny" }
}

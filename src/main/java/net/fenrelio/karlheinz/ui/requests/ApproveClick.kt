/*
 * Click handler that marks a request for approval. It stores the request with "approve" in
 * actionDialog, which ActionButton later reads.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.AccessRequest

internal class ApproveClick(
    private val request: AccessRequest,
    private val actionDialog: MutableState<Pair<AccessRequest, String>?>,
) : () -> Unit {
    override fun invoke() { actionDialog.value = request to "approve" }
}

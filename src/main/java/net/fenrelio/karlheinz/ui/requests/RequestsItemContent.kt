package net.fenrelio.karlheinz.ui.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.AccessRequest

/**
 * Approve and deny both open the same dialog for this request, each with its action; the progress
 * state shows only while actionInProgress holds this request's id.
 */
@Composable
fun LazyItemScope.RequestsItemContent(
    index: Int,
    items: List<AccessRequest>,
    vm: RequestsViewModel,
    actionDialog: MutableState<Pair<AccessRequest, String>?>,
) = items[index].let { request ->
    RequestCard(
        request = request,
        isActionInProgress = vm.actionInProgress.value == request.id,
        onApprove = ApproveClick(request, actionDialog),
        onDeny = DenyClick(request, actionDialog),
    )
}

/*
 * Draws one row of the approved-user list. It takes the user at the given index and shows
 * AdminUserItem, wiring its actions to view-model calls that all pass the same token, then adds a
 * divider. Delete only stores the user in deleteConfirmUser, so a confirmation step elsewhere must
 * act on it.
 */
package net.fenrelio.karlheinz.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.AdminUser

internal class ApprovedUserItem(private val items: List<AdminUser>,
                                          private val vm: AdminViewModel,
                                          private val token: String,
                                          private val deleteConfirmUser: MutableState<AdminUser?>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or this throws; the scope parameter is not used.
        val user = items[index]
        // In dieser Liste gibt es keine Freigabe-Aktion
        AdminUserItem(
            user = user,
            isActing = vm.actionUser.value == user.username,
            onApprove = null,
            onDeleteRequest = { deleteConfirmUser.value = user },
            onResetPassword = { vm.resetPassword(token, user.username) },
            onRoleToggle = {
                val newRole = if (user.role == "user") "admin" else "user"
                vm.changeRole(token, user.username, newRole)
            }
        )
        HorizontalDivider()
    }
}

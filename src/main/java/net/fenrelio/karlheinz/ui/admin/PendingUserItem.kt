/*
 * Draws one row of the pending-user list, like the approved list but with an approve action that
 * calls vm.approve for this username. The row shows as acting while vm.actionUser holds this
 * user's name.
 */
package net.fenrelio.karlheinz.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.AdminUser

internal class PendingUserItem(private val items: List<AdminUser>,
                                          private val vm: AdminViewModel,
                                          private val token: String,
                                          private val deleteConfirmUser: MutableState<AdminUser?>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the index is outside items.
        val user = items[index]
        // The role toggle turns "user" into "admin", and turns any other role, including "admin",
        // into "user".
        AdminUserItem(
            user = user,
            isActing = vm.actionUser.value == user.username,
            onApprove = { vm.approve(token, user.username) },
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

/*
 * A callable that asks the view model to set the captured room's target 0.5 below its current
 * value.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

private class GraubachDecreaseTarget(private val vm: GraubachViewModel, private val token: String, private val room: ApiClient.ThermoRoom) :
    () -> Unit {
    override fun invoke() = vm.setTarget(token, room.room, room.target - 0.5f)
}

/*
 * Copies each Boolean emitted into it onto the controller state's otherSearch field, so collecting
 * a Boolean flow keeps that flag current.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpxIronCondorOtherFlagCollector(
    private val controller: SpxIronCondorController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // update retries the copy atomically, so concurrent changes to other state fields are not
        // overwritten.
        controller.state.update { it.copy(otherSearch = value) }
    }
}

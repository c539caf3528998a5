/*
 * Copies each collected Boolean into the controller state's apply-button flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ControllerStateCollector(
    private val controller: MagicMahomesController
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // update applies the copy atomically, so concurrent changes to other state fields are
        // kept.
        controller.state.update { it.copy(isApplyButtonEnabled = value) }
    }
}

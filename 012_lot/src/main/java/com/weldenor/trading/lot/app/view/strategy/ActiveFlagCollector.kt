/*
 * Copies each emitted Boolean into the controller's state as active; update retries the copy if
 * concurrent writers race.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ActiveFlagCollector(private val controller: ZeroDTEOpeningPutIWMController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.state.update { current -> current.copy(active = value) }
    }
}

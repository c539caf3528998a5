/*
 * Stores each emitted Boolean as the connected field of the controller's shared state, keeping
 * every other field.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnectedFlagCollector(private val controller: ZeroDTEOpeningPutIWMController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.state.update { current -> current.copy(connected = value) }
    }
}

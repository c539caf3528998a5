/*
 * Copies each emitted connection Boolean into the controller state's connected flag through an
 * atomic update, replacing the previous value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnectionStateCollector(private val controller: TitanController) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        controller.state.update { state ->
            state.copy(connected = connected)
        }
    }
}

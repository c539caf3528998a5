/*
 * Adapts a String collector so it can receive SettingsState values and forward only twsHost.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class TwsHostCollector(private val downstream: FlowCollector<String>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        // Emits one value for every upstream state, even when twsHost has not changed.
        downstream.emit(value.twsHost)
    }
}

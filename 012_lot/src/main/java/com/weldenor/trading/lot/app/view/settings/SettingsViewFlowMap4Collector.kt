/*
 * Passes the systemCurrency of each incoming SettingsState to the wrapped String collector, one
 * emission per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsViewFlowMap4Collector(val downstream: FlowCollector<String>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.systemCurrency)
    }
}

/*
 * Passes the featureDev flag of each incoming SettingsState to the wrapped Boolean collector, one
 * emission per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsViewFlowMap40Collector(val downstream: FlowCollector<Boolean>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.featureDev)
    }
}

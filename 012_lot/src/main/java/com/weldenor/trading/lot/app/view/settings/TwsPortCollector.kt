/*
 * Forwards only the twsPort string of each incoming SettingsState to the wrapped string collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class TwsPortCollector(private val downstream: FlowCollector<String>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.twsPort)
    }
}

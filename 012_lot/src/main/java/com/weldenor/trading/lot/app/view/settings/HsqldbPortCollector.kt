/*
 * Adapts a String collector so it can receive SettingsState values and forward only hsqldbPort.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class HsqldbPortCollector(private val downstream: FlowCollector<String>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        // Forwards the value as the string it is, without parsing or checking it as a number.
        downstream.emit(value.hsqldbPort)
    }

}

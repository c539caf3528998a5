/*
 * Passes each received settings state's flexToken string on to the wrapped collector, one emission
 * per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class FlexTokenCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        collector.emit(value.flexToken)
    }
}

/*
 * Receives SettingsState values and passes only their carbonControllingLicensed flag to the
 * wrapped Boolean collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsViewMap16Collector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SettingsState> {

    override suspend fun emit(value: SettingsState) {
        // Nothing is filtered or deduplicated, so equal consecutive flags repeat.
        return collector.emit(value.carbonControllingLicensed)
    }
}

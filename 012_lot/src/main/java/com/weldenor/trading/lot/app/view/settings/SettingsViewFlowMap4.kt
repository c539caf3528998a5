/*
 * Turns a flow of SettingsState into a flow of its systemCurrency string by collecting upstream
 * through a SettingsViewFlowMap4Collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsViewFlowMap4(val upstream: Flow<SettingsState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        val downstream = SettingsViewFlowMap4Collector(
            downstream = collector
        )
        // Each collect call creates a new wrapper and subscribes upstream again.
        upstream.collect(downstream)
    }
}

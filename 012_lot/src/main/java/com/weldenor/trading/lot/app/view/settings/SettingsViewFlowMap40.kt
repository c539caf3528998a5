/*
 * Turns a flow of SettingsState into a flow of its featureDev flag by collecting upstream through
 * a SettingsViewFlowMap40Collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsViewFlowMap40(val upstream: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val downstream = SettingsViewFlowMap40Collector(
            downstream = collector
        )
        // Each collect call creates a new wrapper and subscribes upstream again.
        upstream.collect(downstream)
    }
}

/*
 * Turns a flow of SettingsState into a flow of its featureDev flag by collecting upstream through
 * a SettingsViewFlowMap39Collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsViewFlowMap39(val upstream: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val downstream = SettingsViewFlowMap39Collector(
            downstream = collector
        )
        // Each collect call creates a new wrapper and subscribes upstream again.
        upstream.collect(downstream)
    }
}

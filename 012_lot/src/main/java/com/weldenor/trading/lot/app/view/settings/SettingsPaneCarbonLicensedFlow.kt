/*
 * Turns each settings state from upstream into its carbon-controlling license flag, emitted in the
 * same order.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsPaneCarbonLicensedFlow(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Equal flags in a row are all passed on, and upstream errors reach the collector.
        upstream.collect { state ->
            collector.emit(state.carbonControllingLicensed)
        }
    }
}

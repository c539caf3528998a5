/*
 * Turns a settings-state flow into a flow of each state's feature-dev flag.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureDevFlow17(
    private val source: Flow<SettingsState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call re-collects the source, so it runs once per collector.
        source.collect(FeatureDevCollector17(collector))
    }

}

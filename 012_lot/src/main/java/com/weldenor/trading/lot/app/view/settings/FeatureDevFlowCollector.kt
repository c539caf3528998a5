package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects SettingsState emissions and transforms each value to a Boolean for developer features.
 */
class FeatureDevFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SettingsState> {
    /**
     * Identical to FeatureDevCollector; both forward featureDev, so changing one does not change
     * the other.
     */
    override suspend fun emit(value: SettingsState) {
        collector.emit(value.featureDev)
    }
}

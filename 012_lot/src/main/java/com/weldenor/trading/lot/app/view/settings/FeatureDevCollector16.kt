package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

// Maps each settings state to its feature-dev flag.
class FeatureDevCollector16(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SettingsState> {
    /**
     * Emits one value per incoming state, with no filtering, so repeated equal flags pass through.
     */
    override suspend fun emit(value: SettingsState) {
        // Suspends until the downstream collector accepts, so a slow collector backpressures the
        // source.
        downstream.emit(value.featureDev)
    }
}

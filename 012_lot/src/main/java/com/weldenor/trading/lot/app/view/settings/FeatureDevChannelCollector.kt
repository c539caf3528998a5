package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Extracts only [SettingsState.featureDevChannel].
 * The downstream collector receives only this value.
 */
class FeatureDevChannelCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<SettingsState> {

    /**
     * Runs in the upstream's coroutine, so any exception from the downstream goes back to the
     * upstream.
     */
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.featureDevChannel)
    }
}

/*
 * Maps each SettingsState from upstream to its featureEulaAcceptance flag, emitting one Boolean
 * per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureEulaAcceptanceFlow35(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream is collected anew on every collect call, in the caller's coroutine.
        upstream.collect { state ->
            collector.emit(state.featureEulaAcceptance)
        }
    }
}

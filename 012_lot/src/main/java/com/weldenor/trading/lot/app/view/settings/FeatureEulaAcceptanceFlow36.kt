/*
 * Exposes the featureEulaAcceptance flag of each upstream SettingsState as a Boolean flow, in
 * upstream order.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureEulaAcceptanceFlow36(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emit suspends until the downstream collector finishes, so upstream waits for it too.
        upstream.collect { state ->
            collector.emit(state.featureEulaAcceptance)
        }
    }
}

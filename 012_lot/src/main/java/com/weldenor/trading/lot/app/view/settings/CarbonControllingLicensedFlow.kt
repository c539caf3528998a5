/*
 * Turns a flow of settings states into a flow of their carbonControllingLicensed flags, one per
 * state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarbonControllingLicensedFlow(private val source: Flow<SettingsState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emitting inside the upstream collect keeps values in upstream order.
        source.collect { value -> collector.emit(value.carbonControllingLicensed) }
    }
}

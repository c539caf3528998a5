/*
 * Projects each upstream settings state onto its carbonControllingLicensed flag, emitting one
 * Boolean per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarbonControllingLicensedAltFlow(private val source: Flow<SettingsState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Equal consecutive flags are emitted again, not deduplicated.
        source.collect { value -> collector.emit(value.carbonControllingLicensed) }
    }
}

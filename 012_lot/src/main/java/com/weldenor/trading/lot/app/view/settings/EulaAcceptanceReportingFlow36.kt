/*
 * Maps each SettingsState from upstream to its eulaAcceptanceReporting flag, emitting one Boolean
 * per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EulaAcceptanceReportingFlow36(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Equal values arriving in a row are emitted again, since nothing here drops repeats.
        upstream.collect { state ->
            collector.emit(state.eulaAcceptanceReporting)
        }
    }
}

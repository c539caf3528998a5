/*
 * Maps each upstream settings state to its flex query id string, keeping the emission order.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsPaneFlexQueryIdFlow(
    private val upstream: Flow<SettingsState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Equal ids in a row are emitted again, since nothing here drops duplicates.
        upstream.collect { state ->
            collector.emit(state.flexQueryId)
        }
    }
}

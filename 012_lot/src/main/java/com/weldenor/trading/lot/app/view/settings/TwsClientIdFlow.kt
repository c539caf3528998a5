/*
 * Narrows a SettingsState flow to its twsClientId string, collecting the source anew for each
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TwsClientIdFlow(private val source: Flow<SettingsState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each source emission yields one emission here, even when the id is unchanged.
        source.collect { collector.emit(it.twsClientId) }
    }
}

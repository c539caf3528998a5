/*
 * Narrows a SettingsState flow to its twsPort string, collecting the source anew for each
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TwsPortFlow(private val source: Flow<SettingsState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each source value maps to one emission, with no deduplication.
        source.collect { collector.emit(it.twsPort) }
    }
}

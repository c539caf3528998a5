/*
 * Turns a stream of settings states into a stream of their timezone strings, one per emission.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TimezoneFlow(
    private val source: Flow<SettingsState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each call subscribes to the source again.
        source.collect(TimezoneFlowCollector(collector))
    }
}

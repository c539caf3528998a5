/*
 * Views a settings-state flow as mode strings; each collect runs upstream once, wrapped by the
 * mode collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamingModeFlow34(private val upstream: Flow<SettingsState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(StreamingModeCollector34(collector))
    }
}

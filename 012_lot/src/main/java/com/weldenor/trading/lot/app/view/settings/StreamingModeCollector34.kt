/*
 * Narrows each settings state to its streaming mode string and passes it downstream in order.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class StreamingModeCollector34(private val downstream: FlowCollector<String>) :
    FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.streamingMode)
    }
}

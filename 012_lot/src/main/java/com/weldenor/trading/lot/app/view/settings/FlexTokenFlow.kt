/*
 * Maps each upstream settings state to its flexToken string, one emission per state, in upstream
 * order.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlexTokenFlow(private val source: Flow<SettingsState>) :
    Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each new collection of this flow collects source again.
        source.collect { value -> collector.emit(value.flexToken) }
    }
}

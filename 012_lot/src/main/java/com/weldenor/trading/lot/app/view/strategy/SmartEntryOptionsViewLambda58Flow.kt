/*
 * Turns a flow of SmartEntryOptionsViewState into a Flow<String>; each collect subscribes upstream
 * through a SmartEntryOptionsViewLambda58Collector wrapping the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda58Flow(
    private val upstream: Flow<SmartEntryOptionsViewState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SmartEntryOptionsViewLambda58Collector(collector))
    }
}

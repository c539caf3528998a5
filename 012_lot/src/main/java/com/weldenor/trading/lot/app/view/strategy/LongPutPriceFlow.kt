/*
 * Exposes the long put price text as a String flow by passing upstream states through a
 * LongPutPriceCollector on each collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongPutPriceFlow(private val upstream: Flow<SmartEntryOptionsViewState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LongPutPriceCollector(collector))
    }
}

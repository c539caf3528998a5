/*
 * Each collect call collects source again, turning every view state into its short put price text.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortPutPriceFlow(private val source: Flow<SmartEntryViewState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ShortPutPriceCollector(collector))
    }
}

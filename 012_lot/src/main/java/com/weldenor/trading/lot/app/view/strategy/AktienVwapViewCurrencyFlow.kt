/*
 * Exposes an untyped source as a String flow; each collect runs the source through
 * AktienVwapViewCurrencyCollector to yield currency strings.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewCurrencyFlow(private val sourceFlow: Flow<*>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        sourceFlow.collect(AktienVwapViewCurrencyCollector(collector))
    }

}

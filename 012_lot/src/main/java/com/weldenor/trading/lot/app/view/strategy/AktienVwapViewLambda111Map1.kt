/*
 * Maps a flow of AktienVwapState to the account id strings, wrapping the downstream collector anew
 * on each collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewLambda111Map1(private val flow: Flow<AktienVwapState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AktienVwapViewLambda111Map1Collector(collector))
    }
}

/*
 * Turns a flow of AktienVwapState into a Boolean flow, wrapping the downstream collector anew on
 * each collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewLambda1100Map1(private val flow: Flow<AktienVwapState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AktienVwapViewLambda1100Map1Collector(collector))
    }
}

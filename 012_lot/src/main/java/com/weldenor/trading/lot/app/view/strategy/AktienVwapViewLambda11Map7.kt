/*
 * Wraps an untyped flow as a Boolean flow; AktienVwapViewLambda11Map7Collector converts each
 * value, one per collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewLambda11Map7(private val flow: Flow<Any?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AktienVwapViewLambda11Map7Collector(collector))
    }
}

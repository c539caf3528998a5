/*
 * Wraps an untyped source flow as a Boolean flow; each collect re-collects the source through
 * AktienVwapViewBooleanCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewBooleanFlow(private val sourceFlow: Flow<*>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        sourceFlow.collect(AktienVwapViewBooleanCollector(collector))
    }

}

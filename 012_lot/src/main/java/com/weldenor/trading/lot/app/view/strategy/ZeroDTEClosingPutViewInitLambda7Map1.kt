/*
 * Turns a flow of ZeroDTEClosingPutViewState into a Boolean flow, and each collect subscribes to
 * the source again through a ZeroDTEClosingPutViewInitLambda7Map1Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewInitLambda7Map1(
    private val source: Flow<ZeroDTEClosingPutViewState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ZeroDTEClosingPutViewInitLambda7Map1Collector(collector))
    }
}

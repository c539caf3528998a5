/*
 * Maps a flow of ZeroDTEClosingPutViewState to an Int flow of quantities, and each collect
 * collects the source anew.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewInitLambda8Map1(
    private val source: Flow<ZeroDTEClosingPutViewState>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ZeroDTEClosingPutViewInitLambda8Map1Collector<ZeroDTEClosingPutViewState>(collector))
    }
}

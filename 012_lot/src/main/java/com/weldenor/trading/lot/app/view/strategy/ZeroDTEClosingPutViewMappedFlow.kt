/*
 * Wraps a Boolean flow so that each collection collects the source again and passes its values
 * through ZeroDTEClosingPutViewMapCollector to the given collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewMappedFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            ZeroDTEClosingPutViewMapCollector(collector)
        )
    }
}

/*
 * Maps each upstream view state to its isError() result, emitting one boolean per state,
 * duplicates included.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsErrorFlow(
    private val upstream: Flow<MMSViewState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { collector.emit(it.isError()) }
    }
}

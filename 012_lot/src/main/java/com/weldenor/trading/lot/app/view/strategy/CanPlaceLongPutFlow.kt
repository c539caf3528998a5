/*
 * Turns a stream of options view states into a Boolean flow that, for each state, yields the
 * negated canPlaceLongPut value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanPlaceLongPutFlow(private val upstream: Flow<SmartEntryOptionsViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CanPlaceLongPutCollector(collector))
    }
}

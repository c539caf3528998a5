/*
 * Adapts a Boolean collector to take SmartEntryViewState values, passing only each state's isError
 * flag downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MappedErrorCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.isError)
    }
}

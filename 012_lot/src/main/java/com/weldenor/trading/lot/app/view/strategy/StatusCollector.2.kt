/*
 * Forwards each view state's status, typed as a list of preview parts, to the downstream
 * collector, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class StatusCollector(
    private val downstream: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) = downstream.emit(value.status)
}

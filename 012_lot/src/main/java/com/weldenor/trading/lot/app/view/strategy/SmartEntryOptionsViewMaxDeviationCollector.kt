/*
 * Passes the short-call max deviation of each view state to the wrapped collector, one emission
 * per state, with nulls and repeats kept.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewMaxDeviationCollector(
    private val collector: FlowCollector<Double?>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) {
        collector.emit(value.maxDeviationShortCall)
    }
}

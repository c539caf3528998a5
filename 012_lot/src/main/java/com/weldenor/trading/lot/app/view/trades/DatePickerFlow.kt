/*
 * Adapts a pane state flow into a java.time date flow, with the selector choosing which filter
 * date to emit.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

class DatePickerFlow(private val source: Flow<TradesPaneState>, private val selectDate: (TradesFilter) -> LocalDate?) : Flow<java.time.LocalDate?> {
    override suspend fun collect(collector: FlowCollector<java.time.LocalDate?>) {
        source.collect(DatePickerCollector(collector, selectDate))
    }
}

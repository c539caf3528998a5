/*
 * Pulls one date out of each pane state's filter with the supplied selector and forwards it as a
 * java.time date.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate

class DatePickerCollector<T>(private val collector: FlowCollector<java.time.LocalDate?>, private val selectDate: (TradesFilter) -> LocalDate?) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null selection stays null and skips conversion.
        collector.emit(selectDate((value as TradesPaneState).filter)?.toJavaLocalDate())
    }
}

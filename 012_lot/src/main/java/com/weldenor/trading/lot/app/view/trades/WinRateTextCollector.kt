/*
 * Turns each nullable win rate into display text for the downstream collector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat

import kotlinx.coroutines.flow.FlowCollector

class WinRateTextCollector<T>(
    private val downstream: FlowCollector<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast accepts null, but a non-null value that is not an XBigNum fails here.
        val amount = value as XBigNum?
        val text = if (amount == null) {
            "–"
        } else {
            "${PnlFormat.formatAmount(amount)} %"
        }
        downstream.emit(text)
    }
}

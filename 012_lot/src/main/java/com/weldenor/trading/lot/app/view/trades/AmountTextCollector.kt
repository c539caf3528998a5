/*
 * Turns each amount-and-currency pair into the text from PnlFormat.formatAmount and hands it to
 * the wrapped collector, one emission per incoming pair.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat

import kotlinx.coroutines.flow.FlowCollector

class AmountTextCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<Pair<XBigNum, String>> {

    override suspend fun emit(value: Pair<XBigNum, String>) {
        // The first element is the amount and the second the currency string.
        val (amount: XBigNum, currency: String) = value
        @Suppress("UNCHECKED_CAST")
        collector.emit(PnlFormat.formatAmount(amount, currency) as T)
    }
}
